package com.caltania.cmod.feature.stores.steam.data

/**
 * A depot of an app as its product info lists it: the DLC it belongs to (0 for the base game), its
 * language ("" for all) and its manifest per branch.
 */
data class DepotInfo(
    val depotId: Int,
    val dlcAppId: Int = 0,
    val language: String = "",
    val manifests: Map<String, ManifestInfo> = emptyMap(),
)
