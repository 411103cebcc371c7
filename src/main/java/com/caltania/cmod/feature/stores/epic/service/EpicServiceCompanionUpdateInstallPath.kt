/*
 * Saves a copy of the Epic game whose installPath is replaced by the given path into the service's
 * manager.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.feature.stores.epic.data.EpicGame

suspend fun updateInstallPath(
    instance: EpicService,
    game: EpicGame,
    effectiveInstallPath: String,
) {
    instance.epicManager.updateGame(game.copy(installPath = effectiveInstallPath))
}
