package com.caltania.cmod.feature.stores.steam.service

import org.json.JSONArray

private fun JSONArray?.toIntList(): List<Int> {
    // Null and empty both give emptyList; non-numeric entries make getInt throw.
    if (this == null || length() == 0) return emptyList()
    return (0 until length()).map { i -> getInt(i) }
}
