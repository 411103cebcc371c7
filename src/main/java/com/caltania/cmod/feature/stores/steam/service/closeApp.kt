package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.PostSyncInfo
import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns only after notifyAppExitSync finishes, because withContext waits for its block.
 */
suspend fun WnSteamSession.closeApp(
    appId: Int,
    clientId: Long,
    postSyncInfo: PostSyncInfo?,
) {
    // Signal the end of the post-exit cloud sync off the caller's thread
    withContext(Dispatchers.IO) {
        notifyAppExitSync(appId, clientId, postSyncInfo)
    }
}
