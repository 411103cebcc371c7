package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

// Cancel a single Steam download via the coordinator.
internal suspend fun cancelDownload(appId: Int) {
    // Downloads are keyed by store tag plus app id as text.
    DownloadCoordinator.cancel("STEAM", appId.toString())
}
