package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

/**
 * Resume the Epic download through the DownloadCoordinator.
 */
internal suspend fun resumeDownload(appId: Int) {
  // Store key and stringified id must match those given to requestSlot.
  DownloadCoordinator.resume("EPIC", appId.toString())
}
