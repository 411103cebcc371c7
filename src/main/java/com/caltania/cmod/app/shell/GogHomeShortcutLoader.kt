/*
 * Looks up the library shortcut for a GOG game and checks whether it is pinned on the home screen,
 * returning both together as a HomeShortcutUiState.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import com.caltania.cmod.feature.shortcuts.LibraryShortcutUtils
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.runtime.container.ContainerManager

internal class GogHomeShortcutLoader(
    private val context: Context,
    private val game: GOGGame,
) {
    suspend fun load(): UnifiedActivity.HomeShortcutUiState {
        val shortcutsInfo = ContainerManager(context).loadShortcuts()
        val detectedShortcut =
            shortcutsInfo.firstOrNull {
                it.getExtra("game_source") == "GOG" &&
                    it.getExtra("gog_id") == game.id
            }
        val pinnedHome =
            detectedShortcut?.let {
                LibraryShortcutUtils.hasPinnedHomeShortcut(context, it)
            } ?: false
        return UnifiedActivity.HomeShortcutUiState(detectedShortcut, pinnedHome)
    }
}
