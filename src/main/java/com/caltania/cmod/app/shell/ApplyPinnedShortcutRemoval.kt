/*
 * Disables the pinned home-screen shortcut for the open detail entry off the main thread. It then
 * updates the pinned-state override, bumps the refresh key, returns to the main detail screen and
 * shows a result toast.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caltania.cmod.R
import com.caltania.cmod.feature.shortcuts.LibraryShortcutUtils
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyPinnedShortcutRemoval(
    hasPinnedShortcut: Boolean,
    context: Context,
    homeShortcutState: State<UnifiedActivity.HomeShortcutUiState>,
    pinnedShortcutOverride: MutableState<Boolean?>,
    shortcutRefreshKey: MutableState<Int>,
    currentScreen: MutableState<UnifiedActivity.LibraryDetailScreen>,
) {
    val removed =
        withContext(Dispatchers.IO) {
            // With no known shortcut, the removal counts as failed and nothing is disabled.
            val expectedShortcut =
                homeShortcutState.value.shortcut
                    ?: return@withContext false
            LibraryShortcutUtils.disablePinnedHomeShortcut(context, expectedShortcut)
        }
    // On success the override forces false; on failure it keeps the caller's last known pinned
    // value.
    pinnedShortcutOverride.value = if (removed) false else hasPinnedShortcut
    // The key is incremented in every case, including failure.
    shortcutRefreshKey.value++
    currentScreen.value = UnifiedActivity.LibraryDetailScreen.Main
    WinToast.show(
        context,
        context.getString(
            if (removed) R.string.shortcuts_list_removed else R.string.common_ui_unknown_error,
        ),
    )
}
