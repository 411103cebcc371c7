/*
 * Polls SteamService until kickPlayingSessionIfReady reports success, then returns early; if every
 * attempt fails it logs once and returns without raising an error.
 */
package com.caltania.cmod.feature.stores.steam.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import timber.log.Timber

// Retries the kick until the session is ready, up to 20 attempts 500 ms apart.
suspend fun CoroutineScope.bionicHandoffReleaseAndKickPlayingSession(onlyGame: Boolean) {
    repeat(20) { attempt ->
        if (SteamService.kickPlayingSessionIfReady(onlyGame)) {
            // attempt counts from zero, so the log shows 1 through 20.
            Timber.i(
                "Bionic hand-off release: kickPlayingSessionIfReady fired after reconnect " +
                    "(attempt ${attempt + 1}/20 onlyGame=$onlyGame)",
            )
            return
        }
        // Waits after every failed check, including the last, so the total wait is about 10 s.
        delay(500)
    }
    Timber.i(
        "Bionic hand-off release: wn-session never became ready for kickPlayingSessionIfReady " +
            "(onlyGame=$onlyGame)",
    )
}
