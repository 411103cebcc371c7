package com.caltania.cmod.app.shell

import com.caltania.cmod.runtime.container.Shortcut

/** Whether the game's launcher syncs its saves with the cloud; on unless turned off, and off without a launcher. */
fun UnifiedActivity.isShortcutCloudSyncEnabled(shortcut: Shortcut?): Boolean =
    shortcut != null && shortcut.getExtra("cloud_sync_enabled", "1") == "1"

/** Whether the game's launcher starts the game offline. */
fun UnifiedActivity.isShortcutOfflineMode(shortcut: Shortcut?): Boolean = shortcut?.getExtra("offline_mode") == "1"

fun UnifiedActivity.setShortcutCloudSyncEnabled(shortcut: Shortcut?, enabled: Boolean) {
    shortcut ?: return
    shortcut.putExtra("cloud_sync_enabled", if (enabled) "1" else "0")
    shortcut.saveData()
}

fun UnifiedActivity.setShortcutOfflineMode(shortcut: Shortcut?, enabled: Boolean) {
    shortcut ?: return
    shortcut.putExtra("offline_mode", if (enabled) "1" else null)
    shortcut.saveData()
}
