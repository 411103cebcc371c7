/*
 * Forwards a request to cancel every active download to the coordinator.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

// Cancel all active downloads.
internal suspend fun cancelAll() {
    DownloadCoordinator.cancelAll()
}
