package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.utils.PrefManager

/**
 * Ask [DownloadCoordinator] for a transfer slot to verify an already
 * installed GOG game on disk.
 */
internal suspend fun requestVerifyDecision(
    gameId: String,
    game: GOGGame,
    installPath: String,
): DownloadCoordinator.Decision =
    DownloadCoordinator.requestSlot(
        store = "GOG",
        id = gameId,
        name = game.title,
        iconUrl = game.iconUrl,
        installDir = installPath,
        language = PrefManager.containerLanguage,
        downloadTaskType = "VERIFY",
    )
