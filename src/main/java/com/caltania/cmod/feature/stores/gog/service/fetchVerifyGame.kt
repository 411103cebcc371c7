package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.gog.data.GOGGame

/**
 * Resolve the [GOGGame] row that owns [gameId] from the local database.
 */
internal suspend fun fetchVerifyGame(
    instance: GOGService,
    gameId: String,
): GOGGame? = instance.gogManager.getGameFromDbById(gameId)
