/*
 * Asks DownloadCoordinator to resume all downloads; nothing here limits that to Steam.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

internal class ResumeAllLambda {

    suspend fun resumeAll() {
        DownloadCoordinator.resumeAll()
    }
}
