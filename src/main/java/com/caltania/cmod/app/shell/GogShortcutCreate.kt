/*
 * Pins a home-screen shortcut for a GOG game, creating it on the IO dispatcher and showing a
 * failure toast only when creation reports false.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UnifiedActivity.createGogShortcut(
    context: Context,
    game: GOGGame,
) {
    // Uses the image URL as artwork, falling back to the icon URL only when it is empty.
    val artworkPath = game.imageUrl.ifEmpty { game.iconUrl }
    val created = withContext(Dispatchers.IO) {
        addGogShortcutToHomeScreen(context, game, artworkPath)
    }
    if (!created) {
        WinToast.show(
            context,
            context.getString(R.string.library_games_failed_to_create_shortcut, game.title),
        )
    }
}
