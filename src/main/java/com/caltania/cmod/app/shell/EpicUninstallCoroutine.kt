/*
 * Deletes an Epic game through EpicService on the caller's dispatcher, then reports the result.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.EpicService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uninstallEpicGame(
    context: Context,
    app: EpicGame,
    activity: UnifiedActivity,
    onDismissRequest: () -> Unit,
) {
    val result = EpicService.deleteGame(context, app.id)
    // The handler shows a toast and dismisses the dialog, so it runs on the main thread.
    withContext(Dispatchers.Main) {
        handleUninstallResult(result, context, activity, onDismissRequest)
    }
}
