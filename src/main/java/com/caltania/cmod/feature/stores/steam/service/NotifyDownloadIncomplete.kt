package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

/**
 * Notifies [DownloadCoordinator] that the download has failed because one or more
 * depots are incomplete.
 *
 * @param appId              Steam app ID whose download should be marked failed.
 * @param completenessFailures List of incomplete depot descriptions; only the size is used.
 */
internal suspend fun SteamService.notifyDownloadIncomplete(
    appId: Int,
    completenessFailures: List<String>,
) {
    // Only the count reaches the coordinator; two entries give "incomplete: 2 depot(s) missing".
    // An empty list still reports FAILED with 0.
    DownloadCoordinator.notifyFinished(
        "STEAM",
        appId.toString(),
        "FAILED",
        "incomplete: ${completenessFailures.size} depot(s) missing",
    )
}
