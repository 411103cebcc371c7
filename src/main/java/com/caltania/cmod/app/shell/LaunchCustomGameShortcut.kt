package com.caltania.cmod.app.shell

import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut
import com.caltania.cmod.runtime.display.XServerDisplayActivity
import com.caltania.cmod.shared.ui.toast.WinToast

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lookup order decides which shortcut wins: app_id, then custom_name, then name, then sanitized
 * name, then a .desktop file on disk. Each step keeps the first match.
 */
internal suspend fun launchCustomGameShortcut(
    containerManager: ContainerManager,
    gameName: String,
    activity: UnifiedActivity,
    context: Context,
) {
    // Strategy 1: look up by app_id, custom_name or name in existing container shortcuts.
    val allShortcuts = containerManager.loadShortcuts()

    var foundShortcut: Shortcut? =
        allShortcuts.firstOrNull { shortcut ->
            shortcut.getExtra("app_id") == gameName
        }

    if (foundShortcut == null) {
        foundShortcut =
            allShortcuts.firstOrNull { shortcut ->
                shortcut.getExtra("custom_name") == gameName
            }
    }

    if (foundShortcut == null) {
        foundShortcut =
            allShortcuts.firstOrNull { shortcut ->
                shortcut.name == gameName
            }
    }

    if (foundShortcut == null) {
        // Path separators become underscores, so "A/B\C" is matched as "A_B\_C" would not be; it
        // becomes "A_B_C".
        val sanitizedName = gameName.replace("/", "_").replace("\\", "_")
        foundShortcut =
            allShortcuts.firstOrNull { shortcut ->
                shortcut.name == sanitizedName
            }
    }

    // Strategy 2: if no container has a matching shortcut, scan all container desktop
    // directories for a .desktop file whose base name matches the sanitized game name.
    if (foundShortcut == null) {
        val sanitizedName = gameName.replace("/", "_").replace("\\", "_")
        // The first container, in list order, that holds the file wins.
        for (container in containerManager.containers) {
            val desktopFile = File(container.desktopDir, "$sanitizedName.desktop")
            if (desktopFile.exists()) {
                foundShortcut = Shortcut(container, desktopFile)
                break
            }
        }
    }

    // With no match, only a toast is shown and nothing is launched.
    if (foundShortcut == null) {
        withContext(Dispatchers.Main) {
            WinToast.show(context, "Custom game shortcut not found: $gameName", Toast.LENGTH_SHORT)
        }
        return
    }

    // Store the game name on shortcuts that have no custom name yet.
    if (foundShortcut.getExtra("custom_name").isEmpty()) {
        // Later launches by this name then match in the custom_name pass.
        foundShortcut.putExtra("custom_name", gameName)
        foundShortcut.saveData()
    }

    // Shortcuts with a stored custom game folder get their container drives normalized.
    val customGameFolder = foundShortcut.getExtra("custom_game_folder", "")
    if (customGameFolder.isNotEmpty()) {
        activity.normalizeContainerDrives(foundShortcut.container)
        foundShortcut.container.saveData()
    }

    val intent =
        Intent(context, XServerDisplayActivity::class.java).apply {
            putExtra("container_id", foundShortcut.container.id)
            putExtra("shortcut_path", foundShortcut.file.path)
            // Carries the requested name, not the shortcut's own name.
            putExtra("shortcut_name", gameName)
        }

    // launchGame is called on the main thread.
    withContext(Dispatchers.Main) {
        activity.launchGame(context, intent)
    }
}
