package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.SteamApp
import kotlinx.coroutines.CoroutineScope

/**
 * Looks up the DLC app row for the DLC-only manifest sizes.
 * Pairs with [DlcOnlyMainAppInfo].
 */
internal class DlcOnlyDlcAppInfo(
    private val service: SteamService,
    private val dlcAppId: Int,
) : suspend (CoroutineScope) -> SteamApp? {
    /**
     * Needs a live service passed in. Unlike AppInfoLookup, there is no database fallback, and the
     * scope is unused.
     */
    override suspend fun invoke(scope: CoroutineScope): SteamApp? =
        service.appDao.findApp(dlcAppId)
}
