/*
 * Fetches the session's item def archive for appId and caPath on Dispatchers.IO, so the caller's
 * thread does not block.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SteamService.Companion.itemDefArchive(session: WnSteamSession, appId: Int, caPath: String): String? =
    withContext(Dispatchers.IO) {
        session.readItemDefArchive(appId, caPath)
    }
