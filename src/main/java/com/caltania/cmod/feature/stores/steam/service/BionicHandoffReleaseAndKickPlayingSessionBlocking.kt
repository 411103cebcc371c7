/*
 * Delegates the release-and-kick handoff to the running SteamService instance; when none exists,
 * it stops the bootstrap and returns false.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamBootstrap

internal suspend fun bionicHandoffReleaseAndKickPlayingSessionBlocking(
    onlyGame: Boolean,
    maxWaitMs: Long,
): Boolean {
    val svc = SteamService.Companion.instance
    if (svc == null) {
        // No running service: stop the bootstrap, ignoring failures.
        runCatching { WnSteamBootstrap.stop() }
        return false
    }
    // A negative maxWaitMs such as -5 is passed on as 0.
    return svc.bionicHandoffReleaseAndKickPlayingSessionBlockingImpl(onlyGame, maxWaitMs.coerceAtLeast(0L))
}
