/*
 * Finds the download record for this Steam app by asking the download coordinator with store key
 * "STEAM" and the app id as text.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.app.service.download.DownloadCoordinator

internal class ActiveDownloadRecordLookup(
    private val appId: Int,
) {
    suspend operator fun invoke(): DownloadRecord? =
        DownloadCoordinator.findRecord(
            "STEAM",
            appId.toString(),
        )
}
