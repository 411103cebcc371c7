/*
 * Collects a Unit flow and, on each emission, checks whether the app has left the foreground.
 */
package com.caltania.cmod.feature.stores.steam.service

import kotlinx.coroutines.flow.FlowCollector

internal class ForegroundCollector(
    private val service: SteamService,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Nothing is done while the app is in the foreground.
        if (!service.appInForeground) {
            service.scheduleBackgroundSuspendCheck()
        }
    }
}
