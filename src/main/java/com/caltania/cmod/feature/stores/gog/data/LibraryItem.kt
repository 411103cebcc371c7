package com.caltania.cmod.feature.stores.gog.data

import com.caltania.cmod.feature.stores.steam.enums.GameSource

/** A library entry as the shell names it: [appId] is the container id form, e.g. "GOG_123". */
data class LibraryItem(
    val appId: String,
    val name: String,
    val gameSource: GameSource,
)
