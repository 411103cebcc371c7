/*
 * Removes a game's launcher shortcut and custom icon, signals its install status changed through
 * the app event bus, then runs the removal notice on the main dispatcher.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.feature.shortcuts.LibraryShortcutUtils
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.events.AndroidEvent
import com.caltania.cmod.runtime.container.ContainerManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uninstallSteamGame(
    context: Context,
    activity: UnifiedActivity,
    app: SteamApp,
    isCustomGame: Boolean,
    isEpic: Boolean,
    epicId: Int,
    onDismissRequest: () -> Unit,
) {
    val containerManager = ContainerManager(context)
    // Shortcut cleanup is skipped when no matching shortcut is found.
    activity.findLibraryShortcutForGame(containerManager, app, isCustomGame, isEpic, epicId)?.let {
        LibraryShortcutUtils.deleteShortcutArtifacts(context, it)
    }
    // Slashes become underscores so the name stays a single file name; a missing icon is simply
    // not deleted.
    File(
        context.filesDir,
        "custom_icons/" + app.name.replace("/", "_") + ".png",
    ).delete()

    val ev = AndroidEvent.LibraryInstallStatusChanged(app.id)
    PluviaApp.events.emit(ev)

    withContext(Dispatchers.Main) {
        notifyGameRemoved(context, activity, app, onDismissRequest)
    }
}
