package com.caltania.cmod.feature.stores.steam.data

/** What the cloud sync before a launch did, reported back to Steam when the game exits. */
data class PostSyncInfo(
    val uploadsCompleted: Boolean = false,
    val uploadsRequired: Boolean = false,
    val filesDownloaded: Int = 0,
    /** Both sides changed since the last sync, no side picked: the newest local and cloud save times (ms). */
    val conflict: Pair<Long, Long>? = null,
)
