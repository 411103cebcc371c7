/*
 * Fetches the game to update from the GOG manager's database by its id.
 */
package com.caltania.cmod.feature.stores.gog.service

 suspend fun getGameForUpdate(service: GOGService, gameId: String) =
    service.gogManager.getGameFromDbById(gameId)
