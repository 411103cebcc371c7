/*
 * After a backoff delay, reconnects and logs on again unless the service is stopping or logging
 * out.
 */
package com.caltania.cmod.feature.stores.steam.service

import kotlinx.coroutines.delay

internal class WnDisconnectReconnect(
    private val backoffMs: Long,
    private val service: SteamService,
) {
    suspend fun run() {
        delay(backoffMs)
        // The flags are read after the delay, so a stop or logout that begins during the wait
        // cancels the reconnect.
        if (!SteamService.isStopping && !SteamService.isLoggingOut) service.connectAndLogon()
    }
}
