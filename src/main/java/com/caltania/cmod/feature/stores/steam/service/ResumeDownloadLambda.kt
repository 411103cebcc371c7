/*
 * Resumes one download in DownloadCoordinator, keyed by the store "STEAM" and the app id as
 * decimal text.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

internal class ResumeDownloadLambda(private val appId: Int) {

    suspend fun resumeDownload() {
        DownloadCoordinator.resume("STEAM", appId.toString())
    }
}
