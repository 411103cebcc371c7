/*
 * Listens for dispatcher events and increments a shared integer state whenever library artwork
 * changes, so anything reading that state recomposes and reloads artwork.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.MutableState
import com.caltania.cmod.feature.stores.steam.events.AndroidEvent
import com.caltania.cmod.feature.stores.steam.events.EventDispatcher

internal class LibraryArtworkRefreshListener(
    private val shortcutRefreshKey: MutableState<Int>,
) : EventDispatcher.JavaEventListener {
    override fun onEvent(event: Any) {
        if (event is AndroidEvent.LibraryArtworkChanged) {
            shortcutRefreshKey.value++
        }
    }
}
