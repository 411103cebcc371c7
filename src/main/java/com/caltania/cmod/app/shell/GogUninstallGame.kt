/*
 * Uninstalls a GOG game through GOGService and reports the outcome. The game is wrapped in a
 * LibraryItem, and the deletion result is awaited. Then, on the main dispatcher, a short success
 * toast or a longer failure toast is shown before the caller's dismiss callback runs.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.widget.Toast
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.data.LibraryItem
import com.caltania.cmod.feature.stores.gog.service.GOGService
import com.caltania.cmod.feature.stores.steam.enums.GameSource
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UnifiedActivity.uninstallGogGame(
    context: Context,
    game: GOGGame,
    onDismissRequest: () -> Unit,
) {
    // The item id is the game id prefixed with GOG_, so id 42 becomes GOG_42.
    val libraryItem = LibraryItem(
        "GOG_" + game.id,
        game.title,
        GameSource.GOG
    )
    val result = GOGService.deleteGame(context, libraryItem)
    withContext(Dispatchers.Main) {
        if (result.isSuccess) {
            val successMessage = getString(R.string.library_games_game_uninstalled, game.title)
            WinToast.show(context, successMessage, Toast.LENGTH_SHORT)
        } else {
            // Uses the generic unknown-error text when the failure has no exception or its message
            // is null.
            val errorMessage = result.exceptionOrNull()?.message
                ?: getString(R.string.common_ui_unknown_error)
            val failureMessage = getString(R.string.library_games_failed_to_uninstall_reason, errorMessage)
            WinToast.show(context, failureMessage, Toast.LENGTH_LONG)
        }
        // Runs on both paths, so the caller is dismissed whether or not deletion succeeded.
        onDismissRequest()
    }
}
