package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.DepotInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Resolves the owned DLC depots of a given game.
 */
internal class OwnedDlcDepots(private val appId: Int) : suspend (CoroutineScope) -> Map<Int, DepotInfo>? {
    /**
     * The scope is ignored. Whatever getOwnedAppDlc returns, including null, goes straight to the
     * caller.
     */
    override suspend fun invoke(scope: CoroutineScope): Map<Int, DepotInfo>? =
        SteamService.getOwnedAppDlc(appId)
}
