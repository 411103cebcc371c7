/*
 * Asks EpicService whether an update exists for the given Epic game, passing along only the game's
 * id and the context.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.EpicService
import com.caltania.cmod.feature.stores.epic.service.EpicUpdateInfo

private suspend fun checkLatestEpicUpdate(context: Context, app: EpicGame): EpicUpdateInfo =
    EpicService.checkForGameUpdate(context, app.id)
