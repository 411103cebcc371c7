/*
 * Fetches the app record for the friend's game id on the IO dispatcher, with the same body as
 * joinAppLookup, for launchFriendGame to use.
 */
package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.feature.stores.steam.service.SteamService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun launchAppLookup(entry: SteamFriendEntry): SteamApp? =
    withContext(Dispatchers.IO) { SteamService.getAppInfoOf(entry.gameAppId) }
