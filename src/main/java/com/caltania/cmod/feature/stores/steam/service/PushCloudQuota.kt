/*
 * Reads the session's cloud user quota array on Dispatchers.IO and hands it back to the suspended
 * caller.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SteamService.Companion.pushCloudQuota(s: WnSteamSession): LongArray? = withContext(Dispatchers.IO) {
    s.readPushCloudUserQuota()
}
