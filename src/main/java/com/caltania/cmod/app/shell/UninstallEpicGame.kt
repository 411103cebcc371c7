/*
 * Deletes an Epic game through the Epic service by its numeric id, then switches to the main
 * thread to show the returned Result as a toast and invoke the dismiss callback.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.stores.epic.service.EpicService
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uninstallEpicGame(
    context: Context,
    epicId: Int,
    activity: UnifiedActivity,
    app: SteamApp,
    onDismissRequest: () -> Unit,
) {
    val result = EpicService.deleteGame(context, epicId)
    withContext(Dispatchers.Main) {
        notifyUninstallResult(context, activity, app, result, onDismissRequest)
    }
}
