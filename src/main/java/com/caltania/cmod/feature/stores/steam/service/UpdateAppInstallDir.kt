package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.SteamApp
import timber.log.Timber

/**
 * Updates the [SteamApp] entity in the app DAO so its install directory is [finalPath].
 * Does nothing when [appInfo] is null.
 *
 * @param appInfo         Existing [SteamApp] entity (pre-fetched from appDao).
 * @param finalPath       Actual resolved install directory to persist.
 */
internal suspend fun SteamService.updateAppInstallDir(
    appInfo: SteamApp?,
    finalPath: String,
) {
    appInfo?.let {
        // copy keeps every other field of the pre-fetched row, so only installDir changes.
        val actualApp = it.copy(installDir = finalPath)
        // The DAO comes from the static instance; when that is null the update is skipped, but the
        // log line below still runs.
        SteamService.getInstance()?.appDao?.update(actualApp)
        Timber.i("Updated SteamApp installDir in DB to: $finalPath")
    }
}
