/*
 * Holds the arguments for storing one user's stats and forwards them to a given WnSteamSession.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

internal class SendStoreUserStatsLambda(
    private val appId: Int,
    private val steamId: Long,
    private val crcStats: Int,
    private val statIds: IntArray,
    private val statValues: IntArray,
) {

    /**
     * Returns true whenever storeUserStats returns; an exception from it propagates rather than
     * yielding false.
     */
    suspend fun sendStoreUserStats(session: WnSteamSession): Boolean {
        session.storeUserStats(appId, steamId, crcStats, statIds, statValues)
        return true
    }
}
