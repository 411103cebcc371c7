/*
 * Looks up the installed-app record for the friend's current game by its app id, running the
 * SteamService call on the IO dispatcher.
 */
package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.steam.data.AppInfo
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.feature.stores.steam.service.SteamService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun joinInstalledLookup(entry: SteamFriendEntry): AppInfo? =
    withContext(Dispatchers.IO) { SteamService.getInstalledApp(entry.gameAppId) }
