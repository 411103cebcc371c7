package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.SteamApp
import kotlinx.coroutines.CoroutineScope

/**
 * Looks up the main app row for the DLC-only manifest sizes.
 */
internal class DlcOnlyMainAppInfo(
    private val service: SteamService,
    private val appId: Int,
) : suspend (CoroutineScope) -> SteamApp? {
    /**
     * Same rule as the DLC lookup: uses the given service's DAO, with no database fallback.
     */
    override suspend fun invoke(scope: CoroutineScope): SteamApp? =
        service.appDao.findApp(appId)
}
