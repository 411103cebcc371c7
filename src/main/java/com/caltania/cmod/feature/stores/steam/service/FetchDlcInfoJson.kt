package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs checkDlcOwnershipInfoJson on the IO dispatcher, off the calling coroutine's thread.
 */
suspend fun fetchDlcInfoJson(session: WnSteamSession, chunk: List<Int>, tokenMap: HashMap<Int, Long>): String =
    withContext(Dispatchers.IO) { checkDlcOwnershipInfoJson(session, chunk, tokenMap) }
