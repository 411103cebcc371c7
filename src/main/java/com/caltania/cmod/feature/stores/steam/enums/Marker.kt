package com.caltania.cmod.feature.stores.steam.enums

/**
 * Empty files left in a game's install directory to record the state of its download.
 */
enum class Marker(val fileName: String) {
    DOWNLOAD_IN_PROGRESS_MARKER(".download_in_progress"),
    DOWNLOAD_COMPLETE_MARKER(".download_complete"),
}
