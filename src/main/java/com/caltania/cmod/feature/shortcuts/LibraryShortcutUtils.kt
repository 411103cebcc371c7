package com.caltania.cmod.feature.shortcuts

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.caltania.cmod.app.shell.LIBRARY_NAME_SANITIZE_REGEX
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut
import com.caltania.cmod.runtime.display.XServerDisplayActivity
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

    /**
     * The name the library keeps [shortcut]'s play stats under (playtime_stats' <name>_last_played,
     * _play_count, _playtime): its library name, a Steam game's sanitized as the library sorts it.
     */
    fun playStatsKey(shortcut: Shortcut): String {
        val name = shortcut.getExtra("custom_name", shortcut.name).ifBlank { shortcut.name }
        return if (shortcut.getExtra("game_source") == "STEAM") name.replace(LIBRARY_NAME_SANITIZE_REGEX, "") else name
    }

    /**
     * Asks the launcher to pin a home-screen shortcut that starts [shortcut] in the X server
     * display, as a library launch does; false when pinning is refused.
     */
    fun pinHomeShortcut(context: Context, shortcut: Shortcut, label: String): Boolean {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return false
        val intent = Intent(context, XServerDisplayActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra("container_id", shortcut.container.id)
            .putExtra("shortcut_path", shortcut.file.path)
            .putExtra("shortcut_name", label)
        val info = ShortcutInfoCompat.Builder(context, homeShortcutId(shortcut))
            .setShortLabel(label.ifBlank { shortcut.name })
            .setIntent(intent)
            .apply { shortcut.icon?.let { setIcon(IconCompat.createWithBitmap(it)) } }
            .build()
        return ShortcutManagerCompat.requestPinShortcut(context, info, null)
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
