package com.caltania.cmod.feature.stores.gog.data

/** An owned DLC of a game, with the sizes of its depots in the chosen language. */
data class GOGDlcInfo(
    val id: String,
    val title: String,
    val installSize: Long,
    val downloadSize: Long,
    val isInstalled: Boolean,
)
