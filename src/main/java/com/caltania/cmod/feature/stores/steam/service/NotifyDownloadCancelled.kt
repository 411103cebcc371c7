/*
 * Tells the download coordinator that a Steam download ended with status CANCELLED, keyed by the
 * app id as a string.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

private suspend fun notifyDownloadCancelled(appId: Int) {
    DownloadCoordinator.notifyFinished("STEAM", appId.toString(), "CANCELLED")
}
