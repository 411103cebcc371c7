package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

/**
 * Fetch the PICS product info JSON for one chunk of app ids, passing
 * each app's access token from `tokenMap` (0 when unknown).
 */
internal suspend fun checkDlcOwnershipInfoJson(
    session: WnSteamSession,
    chunk: List<Int>,
    tokenMap: HashMap<Int, Long>,
): String {
    // Tokens align with chunk by index, e.g. [10,20] with {10=5} gives [5,0].
    val tokens = chunk.map { tokenMap[it] ?: 0L }
    return session.getPicsAppProductInfo(chunk, tokens)
}
