package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.gog.service.GOGService
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo

/**
 * Starts updating the files of the given GOG game.
 */
internal suspend fun startGogGameUpdate(
    activity: UnifiedActivity,
    gameId: String
): DownloadInfo? = GOGService.updateGameFiles(activity, gameId)
