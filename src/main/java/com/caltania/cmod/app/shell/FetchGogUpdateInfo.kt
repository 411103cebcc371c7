package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.gog.service.GOGService
import com.caltania.cmod.feature.stores.gog.service.GOGUpdateInfo

/**
 * Checks GOG for an update of the given game.
 */
internal suspend fun fetchGogUpdateInfo(
    activity: UnifiedActivity,
    gameId: String
): GOGUpdateInfo? = GOGService.checkForGameUpdate(activity, gameId)
