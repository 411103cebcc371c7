/*
 * Asks the activity to pin a home-screen shortcut for a Steam, custom or Epic game, and shows a
 * toast naming the game if that fails. The shortcut work runs on the IO dispatcher, and the
 * failure toast runs back on the caller's coroutine context.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.State
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runGameShortcutCreateAction(
        context: Context,
        app: SteamApp,
        activity: UnifiedActivity,
        isCustom: Boolean,
        isEpic: Boolean,
        epicId: Int,
        epicArtworkUrl: State<String?>,
) {
        val created =
                withContext(Dispatchers.IO) {
                        // The Epic artwork state is read once, when this call starts, and a null
                        // value is passed through unchanged.
                        activity.addLibraryShortcutToHomeScreen(
                                context,
                                app,
                                isCustom,
                                isEpic,
                                epicId,
                                epicArtworkUrl.value,
                        )
                }
        // The toast is shown only for a false result. A successful pin shows nothing here.
        if (!created) {
                WinToast.show(
                        context,
                        context.getString(
                                R.string.library_games_failed_to_create_shortcut,
                                app.name,
                        ),
                )
        }
}
