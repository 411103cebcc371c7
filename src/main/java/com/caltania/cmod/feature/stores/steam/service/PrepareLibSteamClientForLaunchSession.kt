package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

/**
 * Passes the launch-time session through unchanged.
 */
internal class PrepareLibSteamClientForLaunchSession {
    /**
     * Returns the same instance it was given; nothing is copied or refreshed.
     */
    suspend operator fun invoke(session: WnSteamSession): WnSteamSession = session
}
