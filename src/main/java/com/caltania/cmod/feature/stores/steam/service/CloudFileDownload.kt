/*
 * Downloads one cloud file for an app by running a download session inside SteamService's WN
 * session.
 */
package com.caltania.cmod.feature.stores.steam.service

class CloudFileDownload(
    private val appId: Int,
    private val prefixedPath: String,
) {
    suspend fun download(): ByteArray? =
        SteamService.withWnSession { s -> CloudFileDownloadSession(appId, prefixedPath).download(s) }
}
