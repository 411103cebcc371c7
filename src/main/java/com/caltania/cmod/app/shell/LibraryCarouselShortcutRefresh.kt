/*
 * Rescans container shortcuts off the main thread. It stores the full list and turns custom
 * library shortcuts into SteamApp entries with negative ids. The shortcutsLoaded flag is false
 * while the scan runs and true afterwards, whether the scan succeeds or fails.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.shortcuts.LibraryShortcutUtils
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshLibraryShortcuts(
    context: Context,
    localLibraryRefreshKey: androidx.compose.runtime.MutableIntState,
    shortcutsLoaded: androidx.compose.runtime.MutableState<Boolean>,
    cachedShortcuts: androidx.compose.runtime.MutableState<List<Shortcut>>,
    customApps: androidx.compose.runtime.MutableState<List<SteamApp>>,
) {
    // Cleared first so observers treat the lists as loading until the scan ends.
    shortcutsLoaded.value = false
    val shortcutScanResult =
        runCatching {
            withContext(Dispatchers.IO) {
                val cm = ContainerManager(context)
                // Each callback from the upgrade bumps the refresh key by one.
                cm.upgradeShortcuts { localLibraryRefreshKey.intValue = localLibraryRefreshKey.intValue + 1 }
                val allShortcuts = cm.loadShortcuts()
                val apps =
                    allShortcuts.mapNotNull { shortcut ->
                        if (!LibraryShortcutUtils.isCustomLibraryShortcut(shortcut)) return@mapNotNull null
                        // A blank custom_name falls back to the shortcut name.
                        val displayName = shortcut.getExtra("custom_name", shortcut.name).takeIf { name -> name.isNotBlank() } ?: shortcut.name
                        val uuid = shortcut.getExtra("uuid")
                        // Masking with 0x7FFFFFFF clears the sign bit, so the hash is
                        // non-negative. When the uuid is empty, the id depends on the display name
                        // and changes on rename.
                        val stableHash = if (uuid.isNotEmpty()) {
                            uuid.hashCode() and 0x7FFFFFFF
                        } else {
                            displayName.hashCode() and 0x7FFFFFFF
                        }
                        // A hash of 5 gives id -6, and 0 gives -1. An id is never 0 or positive,
                        // so updateSelectedApp labels it CUSTOM.
                        val gameId = -(stableHash + 1)
                        SteamApp(
                            id = gameId,
                            name = displayName,
                            gameSource = "Custom",
                            installPath = shortcut.getExtra("game_install_path", shortcut.getExtra("custom_game_folder", "")),
                        )
                    }
                allShortcuts to apps
            }
        }.onFailure { error -> if (error is CancellationException) throw error }.getOrNull()
    if (shortcutScanResult != null) {
        val (allShortcuts, apps) = shortcutScanResult
        cachedShortcuts.value = allShortcuts
        customApps.value = apps
    }
    // Set even after a failed scan, so loading always ends.
    shortcutsLoaded.value = true
}
