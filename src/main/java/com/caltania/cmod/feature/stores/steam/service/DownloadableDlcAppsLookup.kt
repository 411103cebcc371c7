package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.SteamApp
import kotlinx.coroutines.CoroutineScope

/**
 * Queries the local DAO for DLC apps that are downloadable.
 */
internal class DownloadableDlcAppsLookup(private val appId: Int) : suspend (CoroutineScope) -> List<SteamApp>? {
    override suspend fun invoke(scope: CoroutineScope): List<SteamApp>? {
        // Returns null when no SteamService instance is live. There is no database fallback here,
        // unlike AppInfoLookup.
        return SteamService.instance?.appDao?.findDownloadableDLCApps(appId)
    }
}
