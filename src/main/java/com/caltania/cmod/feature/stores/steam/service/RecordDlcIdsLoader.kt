/*
 * Reads the DLC ids saved on the download coordinator's STEAM record for an app.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

internal class RecordDlcIdsLoader(
    private val appId: Int,
) {
    /**
     * Null when there is no record or no selection; " 12, x ,34" gives [12, 34] because blanks are
     * trimmed and non-numeric entries are dropped.
     */
    suspend fun load(): List<Int>? =
        DownloadCoordinator.findRecord("STEAM", appId.toString())?.selectedDlcs
            ?.split(',')
            ?.mapNotNull { it.trim().toIntOrNull() }
}
