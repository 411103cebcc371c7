/*
 * Fetches recent messages on the caller's dispatcher, passing through the session's nullable
 * String.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

internal suspend fun WnSteamSession.loadRecentMessages(steamId64: Long, count: Int): String? {
    return getRecentMessages(steamId64, count)
}
