/*
 * Runs the blocking cloud-file fetch for a given session on the IO dispatcher and suspends the
 * caller until the bytes come back.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CloudFileDownloadSession(
    private val appId: Int,
    private val prefixedPath: String,
) {
    suspend fun download(
        session: WnSteamSession,
    ): ByteArray = withContext(Dispatchers.IO) { CloudFileDownloadIo(session, appId, prefixedPath).download() }
}
