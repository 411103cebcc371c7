package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.epic.service.EpicService
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo

/**
 * Starts updating the files of the given Epic game.
 */
internal suspend fun startEpicGameUpdate(
    activity: UnifiedActivity,
    appId: Int
): DownloadInfo? = EpicService.updateGameFiles(activity, appId)
