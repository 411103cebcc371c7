/*
 * Passes the post-exit cloud sync result on to the session; a missing PostSyncInfo counts as no
 * uploads completed and none required.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.PostSyncInfo
import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

fun WnSteamSession.notifyAppExitSync(
    appId: Int,
    clientId: Long,
    postSyncInfo: PostSyncInfo?,
) {
    signalAppExitSyncDone(
        appId,
        clientId,
        postSyncInfo?.uploadsCompleted ?: false,
        postSyncInfo?.uploadsRequired ?: false,
    )
}
