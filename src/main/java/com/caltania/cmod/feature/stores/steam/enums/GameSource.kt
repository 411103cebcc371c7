package com.caltania.cmod.feature.stores.steam.enums

/**
 * Where a library game comes from.
 */
enum class GameSource {
    STEAM,
    GOG,
    EPIC,
    CUSTOM,
}
