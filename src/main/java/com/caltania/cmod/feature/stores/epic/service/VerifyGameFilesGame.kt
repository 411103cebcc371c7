/*
 * Looks up an Epic game by numeric id through epicManager, returning null when getGameById does.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.feature.stores.epic.data.EpicGame

internal suspend fun EpicService.verifyGameFilesGame(appId: Int): EpicGame? {
    return epicManager.getGameById(appId)
}
