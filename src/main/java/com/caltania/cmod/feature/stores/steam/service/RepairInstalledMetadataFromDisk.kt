package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.db.PluviaDatabase
import timber.log.Timber

/**
 * Scans all Steam apps in the local database for games without a downloaded
 * install record, and attempts to reconstruct the record from disk.
 *
 * @return The number of games successfully repaired.
 */
internal suspend fun repairInstalledMetadataFromDisk(): Int {
    val db = PluviaDatabase.getInstance()
    val steamApps =
        runCatching { db.steamAppDao().getAllAsList() }
            .getOrElse { throwable ->
                Timber.e(throwable, "Failed to load Steam apps for install repair")
                // If the app list cannot be read, nothing is repaired and zero is returned.
                return 0
            }

    var repairedCount = 0
    for (steamApp in steamApps) {
        // An app with no install record, or one not marked downloaded, needs repair.
        val needsRepair = db.appInfoDao().getInstalledApp(steamApp.id)?.isDownloaded != true
        if (needsRepair && SteamService.tryRecoverInstalledAppInfo(steamApp.id) != null) {
            repairedCount++
        }
    }
    return repairedCount
}
