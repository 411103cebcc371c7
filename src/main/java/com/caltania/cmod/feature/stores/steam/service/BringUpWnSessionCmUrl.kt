package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

/**
 * Picks a CM URL for the session, using the CA bundle at `caPath`.
 */

internal suspend fun bringUpWnSessionCmUrl(caPath: String): String =
    WnSteamSession.pickCmUrl(caPath)
