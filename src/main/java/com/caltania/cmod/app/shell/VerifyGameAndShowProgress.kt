/*
 * Builds a verification task for a Steam game on the IO dispatcher and, when a task is created,
 * shows a progress popup titled with the game's name.
 */
package com.caltania.cmod.app.shell

import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UnifiedActivity.verifyGameAndShowProgress(app: SteamApp) {
    val taskId =
        withContext(Dispatchers.IO) {
            downloadVerifyInfo(app)
        } ?: return
    showTaskProgressPopup(
        taskId = taskId,
        title = app.name,
        completeText = getString(R.string.store_game_verify_complete),
        failedText = getString(R.string.store_game_verify_failed_notice),
        isValidation = true,
    )
}
