/*
 * Saves a copy of the game row with only its install path replaced.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.gog.data.GOGGame

internal suspend fun updateGameInstallPath(activeInstance: GOGService, game: GOGGame, effectiveInstallPath: String) {
    activeInstance.gogManager.updateGame(game.copy(installPath = effectiveInstallPath))
}
