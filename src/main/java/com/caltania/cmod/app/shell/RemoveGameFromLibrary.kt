/*
 * Removes a game from the library. It looks up the game's shortcut through a fresh container
 * manager, deletes that shortcut's artifacts, and emits an install-status event for the app id. It
 * then shows the removal toast on the main thread.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.feature.shortcuts.LibraryShortcutUtils
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.events.AndroidEvent
import com.caltania.cmod.runtime.container.ContainerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeGameFromLibrary(
    context: Context,
    activity: UnifiedActivity,
    app: SteamApp,
    isCustom: Boolean,
    isEpic: Boolean,
    epicId: Int,
    onDismissRequest: () -> Unit,
) {
    val containerManager = ContainerManager(context)
    val shortcut = activity.findLibraryShortcutForGame(containerManager, app, isCustom, isEpic, epicId)
    // When no shortcut matches, nothing is deleted, but the status event and the removal toast
    // still fire.
    if (shortcut != null) {
        LibraryShortcutUtils.deleteShortcutArtifacts(context, shortcut)
    }
    PluviaApp.events.emit(AndroidEvent.LibraryInstallStatusChanged(app.id))
    withContext(Dispatchers.Main) {
        notifyGameRemoved(context, activity, app, onDismissRequest)
    }
}
