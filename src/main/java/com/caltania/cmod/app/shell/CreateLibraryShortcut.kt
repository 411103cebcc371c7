/*
 * Reads the Epic artwork URL out of Compose state and forwards it, with the game's identifiers, to
 * the activity's home-screen shortcut routine, returning that routine's Boolean result.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.State
import com.caltania.cmod.feature.stores.steam.data.SteamApp

internal suspend fun createLibraryShortcut(
    activity: UnifiedActivity,
    context: Context,
    app: SteamApp,
    isCustom: Boolean,
    isEpic: Boolean,
    epicId: Int,
    epicArtworkUrl: State<String>,
): Boolean {
    // The state is read once here, so a later change to it does not affect this call.
    val artworkUrl = epicArtworkUrl.value
    return activity.addLibraryShortcutToHomeScreen(
        context,
        app,
        isCustom,
        isEpic,
        epicId,
        artworkUrl,
    )
}
