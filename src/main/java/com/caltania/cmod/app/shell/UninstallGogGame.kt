/*
 * Two overloads delete an installed GOG game through `GOGService.deleteGame`, each building the
 * library entry with the id `"GOG_"` plus the game id. Deletion runs on the caller's dispatcher;
 * only the follow-up UI work moves to the main thread. The first overload shows its own failure
 * toast, and the second hands the result to `showUninstallResult`.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.widget.Toast
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.data.LibraryItem
import com.caltania.cmod.feature.stores.gog.service.GOGService
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.enums.GameSource
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes the GOG game, then on the main thread reports a failure (if any)
 * and dismisses the dialog.
 */
internal suspend fun uninstallGogGame(
    context: Context,
    app: GOGGame,
    activity: UnifiedActivity,
    onDismissRequest: () -> Unit,
) {
    // `deleteGame` returns a `Result`, so a failed delete comes back as a value to report instead
    // of a thrown exception.
    val result = GOGService.deleteGame(context, LibraryItem("GOG_${app.id}", app.title, GameSource.GOG))
    // The toast and dismissal touch the UI, so they run on the main thread.
    withContext(Dispatchers.Main) {
        if (result.isFailure) {
            // A failure whose exception is missing or has a null message falls back to the generic
            // unknown-error string.
            val errorMessage = result.exceptionOrNull()?.message
                ?: activity.getString(R.string.common_ui_unknown_error)
            WinToast.show(
                context,
                activity.getString(
                    R.string.library_games_failed_to_uninstall_reason,
                    errorMessage,
                ),
                Toast.LENGTH_LONG,
            )
        }
        // The dialog is dismissed on success and on failure, after any error toast.
        onDismissRequest()
    }
}

/**
 * `gogGame` must not be null: the `!!` below throws before anything is deleted.
 */
internal suspend fun uninstallGogGame(
    context: Context,
    gogGame: GOGGame?,
    activity: UnifiedActivity,
    app: SteamApp,
    onDismissRequest: () -> Unit,
) {
    // Construct the LibraryItem from the GOG game
    val libraryItem =
        LibraryItem(
            appId = "GOG_${gogGame!!.id}",
            name = gogGame.title,
            gameSource = GameSource.GOG,
        )
    val result = GOGService.deleteGame(context, libraryItem)
    withContext(Dispatchers.Main) {
        // The `SteamApp` and the dismiss callback are handed on with the result, so this overload
        // does no reporting of its own.
        showUninstallResult(result, context, activity, app, onDismissRequest)
    }
}
