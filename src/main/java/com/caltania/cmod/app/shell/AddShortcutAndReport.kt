/*
 * Creates a home-screen shortcut for a library entry on the IO dispatcher and shows a toast only
 * if the activity reports failure. The isGog flag picks the path: GOG games go through
 * addGogShortcutToHomeScreen with their artwork, and every other entry goes through
 * addLibraryShortcutToHomeScreen. That call carries the custom and Epic flags.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.State
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addShortcutAndReport(
    context: Context,
    app: SteamApp,
    isGog: Boolean,
    gogGame: GOGGame?,
    activity: UnifiedActivity,
    isCustom: Boolean,
    isEpic: Boolean,
    epicId: Int,
    epicArtworkUrl: State<String?>,
) {
    val success =
        withContext(Dispatchers.IO) {
            if (isGog) {
                // gogGame must be non-null whenever isGog is true, or this throws before any
                // shortcut work starts.
                val gog = gogGame!!
                // Fall back to the icon when the game has no cover image
                val artworkUrl = gog.imageUrl.ifEmpty { gog.iconUrl }
                activity.addGogShortcutToHomeScreen(context, gog, artworkUrl)
            } else {
                activity.addLibraryShortcutToHomeScreen(
                    context = context,
                    app = app,
                    isCustom = isCustom,
                    isEpic = isEpic,
                    epicGameId = epicId,
                    epicArtworkUrl = epicArtworkUrl.value,
                )
            }
        }
    // The failure message always uses app.name, on the GOG path as well.
    if (!success) {
        WinToast.show(
            context,
            context.getString(
                R.string.library_games_failed_to_create_shortcut,
                app.name,
            ),
        )
    }
}
