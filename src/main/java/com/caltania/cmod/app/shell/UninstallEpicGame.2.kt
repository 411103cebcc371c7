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
    // Deletion runs on the caller's dispatcher. A failure comes back in the Result rather than
    // being thrown here.
    val result = EpicService.deleteGame(context, epicId)
    withContext(Dispatchers.Main) {
        showUninstallResult(result, context, activity, app, onDismissRequest)
    }
}
