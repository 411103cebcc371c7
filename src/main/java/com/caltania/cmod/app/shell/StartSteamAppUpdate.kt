package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.service.SteamService

/**
 * Starts the Steam download of the depots listed in the update result.
 */
internal suspend fun startSteamAppUpdate(
    appId: Int,
    result: SteamService.SteamUpdateInfo,
): DownloadInfo? = SteamService.downloadAppForUpdate(appId, result.depotIds)
