package com.caltania.cmod.feature.shortcuts

import android.content.Context
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut
import java.io.File

/**
 * Exports the library's launchers for a frontend: one `<name>.cmod` file per launcher in the
 * export folder, holding what the app needs to start it (container id, launcher path and name).
 */
object FrontendExporter {
    /** The export folder in the app's external files, or null when no external storage is mounted. */
    fun resolveExportDir(context: Context): File? = context.getExternalFilesDir("frontend")

    /** Writes one export file per launcher of every container; returns how many were written. */
    fun exportAll(context: Context): Int = ContainerManager(context).loadShortcuts().count { exportShortcut(context, it) != null }

    /** Writes the export file of one launcher; returns it, or null when the export folder cannot be made. */
    fun exportShortcut(context: Context, shortcut: Shortcut): File? {
        val dir = resolveExportDir(context) ?: return null
        if (!dir.exists() && !dir.mkdirs()) return null
        val name = shortcut.getExtra("custom_name", shortcut.name).ifBlank { shortcut.name }
        val base = name.replace("/", "_").replace("\\", "_")
        var target = File(dir, "$base.cmod")
        var n = 2
        while (target.exists() && !target.readText().contains("shortcut_path=${shortcut.file.absolutePath}\n")) {
            target = File(dir, "$base ($n).cmod")
            n++
        }
        target.writeText(
            "container_id=${shortcut.container.id}\n" +
                "shortcut_path=${shortcut.file.absolutePath}\n" +
                "shortcut_name=$name\n",
        )
        return target
    }
}
