/*
 * Tells the download coordinator that a Steam download ended with status FAILED, keyed by the app
 * id string.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.steam.data.DownloadFailedException

private suspend fun notifyDownloadFailed(
    appId: Int,
    e: DownloadFailedException,
) {
    // The exception's message may be null and is passed on as is.
    DownloadCoordinator.notifyFinished("STEAM", appId.toString(), "FAILED", e.message)
}
