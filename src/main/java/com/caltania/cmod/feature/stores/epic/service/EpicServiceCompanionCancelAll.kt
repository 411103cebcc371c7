/*
 * Passes a cancel-all request to DownloadCoordinator with no store or id.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

suspend fun cancelAll() {
    DownloadCoordinator.cancelAll()
}
