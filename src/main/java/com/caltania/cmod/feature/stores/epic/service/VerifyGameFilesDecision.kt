/*
 * Requests a download slot from DownloadCoordinator for verifying an installed Epic game's files,
 * returning the coordinator's decision unchanged.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.steam.utils.PrefManager

/**
 * The numeric appId is sent as its decimal string, tagged with store EPIC and task type VERIFY,
 * and the language is read from PrefManager.
 */
internal suspend fun EpicService.verifyGameFilesDecision(
    appId: Int,
    game: EpicGame,
    installPath: String,
): DownloadCoordinator.Decision =
    DownloadCoordinator.requestSlot(
        store = "EPIC",
        id = appId.toString(),
        name = game.title,
        iconUrl = game.iconUrl,
        installDir = installPath,
        language = PrefManager.containerLanguage,
        downloadTaskType = "VERIFY",
    )
