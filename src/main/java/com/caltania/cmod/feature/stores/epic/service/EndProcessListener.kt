package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.feature.stores.steam.events.AndroidEvent
import com.caltania.cmod.feature.stores.steam.events.Event

/**
 * Adapts an [AndroidEvent.EndProcess] listener to the event dispatcher's generic listener type.
 */
class EndProcessListener(
    private val listener: (AndroidEvent.EndProcess) -> Any?,
) : (Event<*>) -> Any? {
    /**
     * The cast throws ClassCastException for any other event, so register this only for
     * EndProcess.
     */
    override fun invoke(event: Event<*>): Any? {
        return listener(event as AndroidEvent.EndProcess)
    }
}
