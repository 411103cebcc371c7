/*
 * Builds the UI state for a game's home-screen shortcut option. It finds the game's library
 * shortcut through a new ContainerManager and checks whether that shortcut is already pinned. The
 * lookup runs synchronously on whatever thread calls it.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.shortcuts.LibraryShortcutUtils
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.runtime.container.ContainerManager

internal fun loadHomeShortcutState(
        activity: UnifiedActivity,
        context: Context,
        app: SteamApp,
        isCustom: Boolean,
        isEpic: Boolean,
        epicId: Int,
): UnifiedActivity.HomeShortcutUiState {
        val containerManager = ContainerManager(context)
        val shortcut =
                activity.findLibraryShortcutForGame(
                        containerManager,
                        app,
                        isCustom,
                        isEpic,
                        epicId,
                )
        // Comparing with true turns a missing shortcut into false, so the state then holds a null
        // shortcut and hasHomeShortcut false.
        val hasHomeShortcut =
                shortcut?.let { LibraryShortcutUtils.hasPinnedHomeShortcut(context, it) } == true
        return UnifiedActivity.HomeShortcutUiState(
                shortcut,
                hasHomeShortcut,
        )
}
