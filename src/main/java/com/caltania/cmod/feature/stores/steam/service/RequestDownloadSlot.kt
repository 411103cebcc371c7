package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

/**
 * Requests a download slot from [DownloadCoordinator] for the given [appId].
 *
 * The app name is taken from the cached app info (empty when unknown). The app key is the
 * sorted, comma-joined [targetDepotIds] for "UPDATE" tasks that have them, otherwise the
 * comma-joined [userSelectedDlcAppIds].
 *
 * @param appId                    Steam app ID being downloaded.
 * @param downloadTaskType         Task type forwarded to the coordinator.
 * @param targetDepotIds           Depots targeted by an update; drives appKey derivation.
 * @param userSelectedDlcAppIds    Joined into appKey when the update depot list is not used.
 * @param appDirPath               Resolved install directory.
 * @param selectedDisplayDownloadBytes Download size forwarded to [DownloadCoordinator].
 * @return [DownloadCoordinator.Decision] returned by the coordinator.
 */
internal suspend fun SteamService.requestDownloadSlot(
    appId: Int,
    downloadTaskType: String,
    targetDepotIds: Set<Int>?,
    userSelectedDlcAppIds: List<Int>,
    appDirPath: String,
    selectedDisplayDownloadBytes: Long,
): DownloadCoordinator.Decision {
    // An app missing from the cache gets an empty name instead of failing the request.
    val name = SteamService.getAppInfoOf(appId)?.name ?: ""
    // Depot IDs are sorted, so {7,3} and {3,7} both give "3,7". DLC IDs keep their given order, so
    // [7,3] and [3,7] give different keys. An UPDATE with null depots falls back to the DLC key.
    val appKey = when {
        downloadTaskType == "UPDATE" && targetDepotIds != null ->
            targetDepotIds.sorted().joinToString(",")
        else -> userSelectedDlcAppIds.joinToString(",")
    }
    return DownloadCoordinator.requestSlot(
        store = "STEAM",
        id = appId.toString(),
        name = name,
        installDir = appDirPath,
        appKey = appKey,
        downloadTaskType = downloadTaskType,
        requiredBytes = selectedDisplayDownloadBytes,
    )
}
