/*
 * Computes the home-shortcut UI state for a library entry on the IO dispatcher and publishes it as
 * Compose produced state. A GOG entry is matched by scanning the container manager's shortcuts for
 * GOG source and id extras, and other entries go through the activity's library-shortcut lookup.
 * The result pairs the shortcut with whether a pinned launcher shortcut exists for it.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import androidx.compose.runtime.ProduceStateScope

import com.caltania.cmod.feature.shortcuts.LibraryShortcutUtils
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.runtime.container.ContainerManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<UnifiedActivity.HomeShortcutUiState>.produceHomeShortcutState(
    isGog: Boolean,
    context: Context,
    activity: UnifiedActivity,
    app: SteamApp,
    isCustom: Boolean,
    isEpic: Boolean,
    epicId: Int,
    gogGame: GOGGame?,
) {
    value =
        withContext(Dispatchers.IO) {
            val containerManager = ContainerManager(context)
            val shortcut =
                if (isGog) {
                    containerManager.loadShortcuts().firstOrNull {
                        // When isGog is true, gogGame must be non-null or the !! throws.
                        it.getExtra("game_source") == "GOG" && it.getExtra("gog_id") == gogGame!!.id
                    }
                } else {
                    activity.findLibraryShortcutForGame(containerManager, app, isCustom, isEpic, epicId)
                }
            UnifiedActivity.HomeShortcutUiState(
                shortcut,
                shortcut != null && LibraryShortcutUtils.hasPinnedHomeShortcut(context, shortcut),
            )
        }
}
