/*
 * Streams non-empty batches from the service's app PICS channel into an AppPicsCollector bound to
 * the calling coroutine scope.
 */
package com.caltania.cmod.feature.stores.steam.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.receiveAsFlow

internal suspend fun CoroutineScope.collectAppPics(service: SteamService) {
    service.appPicsChannel
        .receiveAsFlow()
        .filter { it.isNotEmpty() }
        .buffer(capacity = 256, onBufferOverflow = BufferOverflow.SUSPEND)
        .collect(AppPicsCollector(this, service))
}
