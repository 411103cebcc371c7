/*
 * Blocking fetch of one cloud file's bytes from the WN session, for the given app and path.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

internal class CloudFileDownloadIo(
    private val session: WnSteamSession,
    private val appId: Int,
    private val prefixedPath: String,
) {
    fun download(): ByteArray = session.downloadCloudFile(appId, prefixedPath)
}
