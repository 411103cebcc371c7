package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.epic.service.EpicService
import com.caltania.cmod.feature.stores.epic.service.EpicUpdateInfo

/**
 * Checks Epic for an update of the given game.
 */
internal suspend fun fetchEpicUpdateInfo(
    activity: UnifiedActivity,
    appId: Int
): EpicUpdateInfo? = EpicService.checkForGameUpdate(activity, appId)
