/*
 * Returns the session's library snapshot JSON string, read on Dispatchers.IO; unlike the quota and
 * archive wrappers, its result is non-null.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SteamService.Companion.snapshotJson(s: WnSteamSession): String = withContext(Dispatchers.IO) {
    s.readLibrarySnapshotJson()
}
