/*
 * Cancels one download keyed by store "EPIC" and the app id as text.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

suspend fun cancelDownload(appId: Int) {
    DownloadCoordinator.cancel("EPIC", appId.toString())
}
