package com.caltania.cmod.feature.shortcuts

import android.content.Context
import androidx.core.content.pm.ShortcutManagerCompat
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut
import java.io.File

/** The library's launchers: which are custom games, their home-screen pins and their files. */
object LibraryShortcutUtils {
    /** A launcher the user added as a custom game (not one a store made). */
    fun isCustomLibraryShortcut(shortcut: Shortcut): Boolean = shortcut.getExtra("game_source") == "CUSTOM"

    /** The id of the home-screen shortcut pinned for a launcher. */
    fun homeShortcutId(shortcut: Shortcut): String =
        "library_" + shortcut.getExtra("uuid").ifEmpty { shortcut.container.id.toString() + "_" + shortcut.file.name }

    fun hasPinnedHomeShortcut(context: Context, shortcut: Shortcut): Boolean {
        val id = homeShortcutId(shortcut)
        return ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_PINNED).any { it.id == id && it.isEnabled }
    }

    /** Disables the launcher's pinned home-screen shortcut; false when none was pinned. */
    fun disablePinnedHomeShortcut(context: Context, shortcut: Shortcut): Boolean {
        if (!hasPinnedHomeShortcut(context, shortcut)) return false
        ShortcutManagerCompat.disableShortcuts(context, listOf(homeShortcutId(shortcut)), shortcut.name)
        return true
    }

    /** Deletes a launcher's .desktop file, its custom artwork files and its pinned home shortcut. */
    fun deleteShortcutArtifacts(context: Context, shortcut: Shortcut) {
        disablePinnedHomeShortcut(context, shortcut)
        for (slot in LibraryShortcutArtwork.LibraryArtworkSlot.entries) {
            shortcut.getExtra(slot.extraKey).takeIf { it.isNotBlank() }?.let { File(it).delete() }
        }
        shortcut.file.delete()
    }

    /** Deletes the launchers of Epic game [appId] in every container; returns how many. */
    fun deleteEpicShortcuts(context: Context, appId: Int): Int {
        val shortcuts = ContainerManager(context).loadShortcuts()
            .filter { it.getExtra("game_source") == "EPIC" && it.getExtra("app_id") == appId.toString() }
        shortcuts.forEach { deleteShortcutArtifacts(context, it) }
        return shortcuts.size
    }
}
