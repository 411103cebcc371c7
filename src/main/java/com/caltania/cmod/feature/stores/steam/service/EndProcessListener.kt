/*
 * Adapts an event callback so that it only handles end-process events.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.events.AndroidEvent
import com.caltania.cmod.feature.stores.steam.events.Event

internal class EndProcessListener(
    private val listener: (Event<*>) -> Unit,
) : (Event<*>) -> Unit {
    /**
     * Any event that is not AndroidEvent.EndProcess makes this cast throw ClassCastException.
     */
    override fun invoke(event: Event<*>) =
        listener(event as AndroidEvent.EndProcess)
}
