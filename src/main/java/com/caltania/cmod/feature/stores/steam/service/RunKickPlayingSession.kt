/*
 * Asks the session to kick the playing session, then polls every 100 ms for up to five seconds
 * until it stops reporting playing blocked; returns false on any exception.
 */
package com.caltania.cmod.feature.stores.steam.service

import kotlinx.coroutines.delay

internal suspend fun runKickPlayingSession(onlyGame: Boolean): Boolean = try {
    val instance = SteamService.instance
    instance?._isPlayingBlocked?.value = true
    val cleared = SteamService.withWnSession { session ->
        session.markPlayingBlocked()
        session.kickPlayingSession(onlyGame)
        val deadline = System.currentTimeMillis() + 5_000L
        var clearedInWindow = false
        while (System.currentTimeMillis() < deadline) {
            kotlinx.coroutines.delay(100L)
            if (!session.isPlayingBlocked) {
                clearedInWindow = true
                break
            }
        }
        clearedInWindow
    } == true
    // The flag set before the kick is cleared only if the block lifted in time; a null session
    // result counts as not cleared.
    SteamService.instance?._isPlayingBlocked?.value = !cleared
    cleared
} catch (_: Exception) {
    false
}
