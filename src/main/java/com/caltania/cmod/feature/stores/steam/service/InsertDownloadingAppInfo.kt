package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.DownloadingAppInfo

/**
 * Persists [DownloadingAppInfo] for [appId] with [userSelectedDlcAppIds].
 *
 * @param appId               Steam app ID being downloaded.
 * @param userSelectedDlcAppIds DLC app IDs selected by the user for this download.
 */
internal suspend fun SteamService.insertDownloadingAppInfo(
    appId: Int,
    userSelectedDlcAppIds: List<Int>,
) {
    // An empty selection is still inserted, so the row records the app even when no DLC was
    // chosen.
    val downloadingAppInfo = DownloadingAppInfo(appId, userSelectedDlcAppIds)
    downloadingAppInfoDao.insert(downloadingAppInfo)
}
