/*
 * Removes a game's pinned home-screen shortcut and resets the settings screen state. Removal runs
 * on IO and succeeds only when a shortcut exists and disabling it returns true. Afterwards the
 * caller's Compose states are updated: the override records the outcome, the refresh key is
 * bumped, and the tab returns to the menu before a toast reports the result.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caltania.cmod.R
import com.caltania.cmod.feature.shortcuts.LibraryShortcutUtils
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshGogShortcutState(
    hasPinnedShortcut: Boolean,
    context: Context,
    homeShortcutState: State<UnifiedActivity.HomeShortcutUiState>,
    pinnedShortcutOverride: MutableState<Boolean?>,
    shortcutRefreshKey: MutableState<Int>,
    currentTab: MutableState<UnifiedActivity.GameSettingsScreen>,
) {
    val removed = withContext(Dispatchers.IO) {
        val info = homeShortcutState.value.shortcut
        info != null && LibraryShortcutUtils.disablePinnedHomeShortcut(context, info)
    }

    // After a successful removal the override is forced to false; otherwise it keeps the caller's
    // hasPinnedShortcut value.
    pinnedShortcutOverride.value = when {
        removed -> false
        else -> hasPinnedShortcut
    }
    // Gives anything keyed on this counter a new value even when the override did not change.
    shortcutRefreshKey.value += 1
    currentTab.value = UnifiedActivity.GameSettingsScreen.Menu
    val message = if (removed) {
        context.getString(R.string.shortcuts_list_removed)
    } else {
        context.getString(R.string.common_ui_unknown_error)
    }
    WinToast.show(context, message, Toast.LENGTH_SHORT)
}
