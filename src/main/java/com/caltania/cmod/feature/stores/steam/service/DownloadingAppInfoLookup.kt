package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.DownloadingAppInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Looks up the downloading state of an app id; null when no SteamService
 * instance is live.
 */
internal class DownloadingAppInfoLookup(private val appId: Int) : suspend (CoroutineScope) -> DownloadingAppInfo? {
    override suspend fun invoke(scope: CoroutineScope): DownloadingAppInfo? {
        // A null here can mean no live instance or a null from the DAO; callers cannot tell which.
        return SteamService.instance?.downloadingAppInfoDao?.getDownloadingApp(appId)
    }
}
