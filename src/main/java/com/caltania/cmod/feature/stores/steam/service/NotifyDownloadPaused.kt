/*
 * Tells the download coordinator that a Steam download stopped with status PAUSED, through the
 * same finished call.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

private suspend fun notifyDownloadPaused(appId: Int) {
    DownloadCoordinator.notifyFinished("STEAM", appId.toString(), "PAUSED")
}
