/*
 * Disables the pinned home shortcut held in the given state on the IO dispatcher, then, back on
 * the calling context, updates the caller's Compose states and shows a toast reporting success or
 * an unknown error.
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

suspend fun removePinnedShortcut(
    hasPinnedShortcut: Boolean,
    context: Context,
    homeShortcutState: State<UnifiedActivity.HomeShortcutUiState>,
    pinnedShortcutOverride: MutableState<Boolean?>,
    shortcutRefreshKey: MutableState<Int>,
    currentTab: MutableState<UnifiedActivity.GameSettingsScreen?>,
) {
    val removed = withContext(Dispatchers.IO) {
        // A null shortcut short-circuits to false, so no disable call is made.
        val shortcut = homeShortcutState.value.shortcut
        shortcut != null &&
            LibraryShortcutUtils.disablePinnedHomeShortcut(context, shortcut)
    }
    // On failure the override keeps the caller's current pinned flag instead of forcing false.
    pinnedShortcutOverride.value = if (removed) false else hasPinnedShortcut
    shortcutRefreshKey.value += 1
    currentTab.value = UnifiedActivity.GameSettingsScreen.Menu
    WinToast.show(
        context,
        if (removed) {
            context.getString(R.string.shortcuts_list_removed)
        } else {
            context.getString(R.string.common_ui_unknown_error)
        },
    )
}
