/*
 * Requests product info for a chunk of app ids on the IO dispatcher, pairing each id with a token.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WnSteamSession.fetchPicsProductInfo(
    chunk: List<Int>,
    tokenMap: HashMap<Int, Long>,
): String {
    return withContext(Dispatchers.IO) {
        // Apps without a known access token are requested with token 0
        val tokenValues = chunk.map { appId -> tokenMap[appId] ?: 0L }
        // Both lists share order, so index i of the tokens belongs to chunk[i].
        getPicsAppProductInfo(chunk, tokenValues)
    }
}
