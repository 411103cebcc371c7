/*
 * Fetches an Epic game by id through the given service's manager; the result may be null.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.feature.stores.epic.data.EpicGame

suspend fun getGame(
    instance: EpicService,
    appId: Int,
): EpicGame? = instance.epicManager.getGameById(appId)
