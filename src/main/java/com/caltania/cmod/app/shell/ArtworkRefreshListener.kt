/*
 * Bumps a Compose integer key by one whenever a library-artwork-changed event arrives, so anything
 * reading that key recomposes. Every other event is ignored.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.MutableState
import com.caltania.cmod.feature.stores.steam.events.AndroidEvent
import com.caltania.cmod.feature.stores.steam.events.EventDispatcher

internal class ArtworkRefreshListener(
        private val shortcutRefreshKey: MutableState<Int>,
) : EventDispatcher.JavaEventListener {
    override fun onEvent(event: Any) {
        if (event is AndroidEvent.LibraryArtworkChanged) {
            shortcutRefreshKey.value = shortcutRefreshKey.value + 1
        }
    }
}
