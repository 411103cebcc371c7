/*
 * Resumes the coordinator's downloads as a whole; no store or game id is passed.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

suspend fun resumeAll() {
    DownloadCoordinator.resumeAll()
}
