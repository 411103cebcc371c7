package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.steam.service.SteamService

/**
 * Checks Steam for an update of the given app.
 */
internal suspend fun fetchSteamUpdateInfo(appId: Int) = SteamService.checkForAppUpdate(appId)
