/*
 * Fetches the app record for the friend's current game id through SteamService.
 */
package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.feature.stores.steam.service.SteamService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * withContext moves the lookup onto the IO dispatcher, so a caller on the main thread suspends
 * rather than blocks.
 */
internal suspend fun joinAppLookup(entry: SteamFriendEntry): SteamApp? =
    withContext(Dispatchers.IO) { SteamService.getAppInfoOf(entry.gameAppId) }
