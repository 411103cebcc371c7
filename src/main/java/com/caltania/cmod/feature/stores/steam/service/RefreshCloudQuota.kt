/*
 * Reads the cloud user quota on Dispatchers.IO through readRefreshCloudUserQuota, which returns
 * the same property as the push reader.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SteamService.Companion.refreshCloudQuota(s: WnSteamSession): LongArray? = withContext(Dispatchers.IO) {
    s.readRefreshCloudUserQuota()
}
