package com.caltania.cmod.feature.stores.common

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Carries store session changes from the stores' auth code to the app's screens. Events sent while
 * nobody collects are dropped.
 */
object StoreSessionEventBus {
    private val _events = MutableSharedFlow<StoreSessionEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<StoreSessionEvent> = _events.asSharedFlow()

    fun emit(event: StoreSessionEvent) {
        _events.tryEmit(event)
    }
}
