package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.steam.events.AndroidEvent
import com.caltania.cmod.feature.stores.steam.events.Event

/**
 * Adapts an EndProcess listener to the generic event listener type used by the EventDispatcher.
 */
class GOGServiceEndProcessListener(
    private val listener: (AndroidEvent.EndProcess) -> Unit,
) : (Event<*>) -> Unit {
    /**
     * Register only for EndProcess events; any other event fails this cast.
     */
    override fun invoke(event: Event<*>) = listener(event as AndroidEvent.EndProcess)
}
