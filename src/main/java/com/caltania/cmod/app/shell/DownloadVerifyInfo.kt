/*
 * Asks the Steam service to download an app for verification by its id, returning the download
 * info or null.
 */
package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService

internal suspend fun downloadVerifyInfo(app: SteamApp): DownloadInfo? =
    SteamService.downloadAppForVerify(app.id)
