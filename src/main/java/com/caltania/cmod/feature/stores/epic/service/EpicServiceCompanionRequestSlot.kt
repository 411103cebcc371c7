/*
 * Asks DownloadCoordinator for a download slot for an Epic game, passing its title, icon, install
 * folder and language, and returns the coordinator's decision.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.epic.data.EpicGame

/**
 * DLC ids travel as a comma-joined appKey: [12, 34] becomes "12,34", and an empty list gives an
 * empty string.
 */
suspend fun requestSlot(
    appId: Int,
    game: EpicGame,
    effectiveInstallPath: String,
    dlcGameIds: List<Int>,
    containerLanguage: String,
): DownloadCoordinator.Decision =
    DownloadCoordinator.requestSlot(
        store = "EPIC",
        id = appId.toString(),
        name = game.title,
        iconUrl = game.iconUrl,
        installDir = effectiveInstallPath,
        appKey = dlcGameIds.joinToString(","),
        language = containerLanguage,
    )
