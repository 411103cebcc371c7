/*
 * Looks up the installed app for appId through svc.appInfoDao on Dispatchers.IO, keeping the
 * lookup off the caller's thread.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.AppInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SteamService.Companion.rawInstalledApp(svc: SteamService, appId: Int): AppInfo? = withContext(Dispatchers.IO) {
    svc.appInfoDao.getInstalledApp(appId)
}
