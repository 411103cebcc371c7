package com.caltania.cmod.feature.stores.gog.service

/** Bytes on disk after install and bytes to download, of a selection of depots. */
data class GOGManifestSizes(
    val installSize: Long = 0L,
    val downloadSize: Long = 0L,
)
