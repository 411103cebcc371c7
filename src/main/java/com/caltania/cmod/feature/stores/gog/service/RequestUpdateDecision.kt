/*
 * Asks the shared download coordinator for a slot to update a game and returns its decision.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.utils.PrefManager

/**
 * Sends the store key, title, icon and install path, marks the task as an update, and reads the
 * language from the container preference.
 */
suspend fun requestUpdateDecision(
    gameId: String,
    game: GOGGame,
    installPath: String,
): DownloadCoordinator.Decision =
    DownloadCoordinator.requestSlot(
        "GOG",
        gameId,
        game.title,
        game.iconUrl,
        installPath,
        language = PrefManager.containerLanguage,
        downloadTaskType = "UPDATE",
    )
