package com.caltania.cmod.feature.stores.steam.data

/** A depot manifest of one branch: its id ([gid]), its installed [size] and its [download] size. */
data class ManifestInfo(
    val name: String,
    val gid: Long,
    val size: Long = 0L,
    val download: Long = 0L,
)
