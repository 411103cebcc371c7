/*
 * Asks DownloadCoordinator for a GOG download slot, passing the game's title, icon, target install
 * directory, DLC ids and container language.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.gog.data.GOGGame

internal suspend fun requestDownloadDecision(gameId: String, game: GOGGame, effectiveInstallPath: String, dlcGameIds: List<Int>, containerLanguage: String?): DownloadCoordinator.Decision {
    // DLC ids are packed into appKey as comma-separated text, so [12, 34] becomes "12,34".
    return DownloadCoordinator.requestSlot(
        store = "GOG",
        id = gameId,
        name = game.title,
        iconUrl = game.iconUrl,
        installDir = effectiveInstallPath,
        appKey = dlcGameIds.joinToString(","),
        language = containerLanguage,
    )
}
