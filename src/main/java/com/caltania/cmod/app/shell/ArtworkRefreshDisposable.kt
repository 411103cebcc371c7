/*
 * Unsubscribes the given listener from library artwork change events when the Compose effect that
 * owns this result is disposed, so a departed composable stops receiving those events.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.DisposableEffectResult
import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.feature.stores.steam.events.AndroidEvent
import com.caltania.cmod.feature.stores.steam.events.EventDispatcher

class ArtworkRefreshDisposable(
    private val artworkRefreshListener: EventDispatcher.JavaEventListener,
) : DisposableEffectResult {
    override fun dispose() {
        PluviaApp.events.offJava(
            AndroidEvent.LibraryArtworkChanged::class,
            artworkRefreshListener,
        )
    }
}
