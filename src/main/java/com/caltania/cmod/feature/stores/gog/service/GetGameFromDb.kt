package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.gog.data.GOGGame

/** Read a GOG game row by id. */
internal suspend fun getGameFromDb(activeInstance: GOGService, gameId: String): GOGGame? = activeInstance.gogManager.getGameFromDbById(gameId)
