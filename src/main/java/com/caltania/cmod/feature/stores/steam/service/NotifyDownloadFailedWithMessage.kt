/*
 * Reports a Steam download as FAILED to the download coordinator, using a caller-supplied message
 * rather than an exception.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

private suspend fun notifyDownloadFailedWithMessage(
    appId: Int,
    errorMsg: String,
) {
    DownloadCoordinator.notifyFinished("STEAM", appId.toString(), "FAILED", errorMsg)
}
