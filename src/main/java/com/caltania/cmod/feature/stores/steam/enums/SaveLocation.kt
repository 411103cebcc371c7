package com.caltania.cmod.feature.stores.steam.enums

/**
 * Which copy of the cloud saves wins when local and remote differ at launch.
 */
enum class SaveLocation {
    None,
    Local,
    Remote,
}
