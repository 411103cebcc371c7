/*
 * Exports a game's save folders into a zip written to a caller-chosen content URI, then shows a
 * success or failure toast on the main thread. The candidate folders are the app's
 * steam_settings/saves directory and, when a library shortcut is found, the Documents, Saved Games
 * and AppData folders under the container's xuser profile. Each folder becomes a top-level archive
 * directory named after it, and zipDir fills it recursively.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.net.Uri

import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.shared.ui.toast.WinToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal suspend fun runSaveExport(
    context: Context,
    uri: Uri,
    activity: UnifiedActivity,
    app: SteamApp,
    isCustom: Boolean,
    isEpic: Boolean,
    epicId: Int,
) {
    var zos: ZipOutputStream? = null
    try {
        // If the resolver gives no stream, the function returns without writing anything or
        // showing a toast.
        val outputStream = context.contentResolver.openOutputStream(uri) ?: return
        zos = ZipOutputStream(BufferedOutputStream(outputStream))
        val containerManager = ContainerManager(context)
        val shortcut = activity.findLibraryShortcutForGame(
            containerManager,
            app,
            isCustom,
            isEpic,
            epicId,
        )

        val dirsToZip = ArrayList<File>()

        val steamSettingsSaves = File(SteamService.getAppDirPath(app.id), "steam_settings/saves")
        if (steamSettingsSaves.exists() && steamSettingsSaves.isDirectory) {
            dirsToZip.add(steamSettingsSaves)
        }

        if (shortcut != null) {
            val rootDir = shortcut.container.rootDir
            val xuserDir = File(rootDir, ".wine/drive_c/users/xuser")
            listOf("Documents", "Saved Games", "AppData").forEach { name ->
                val d = File(xuserDir, name)
                if (d.exists()) dirsToZip.add(d)
            }
        }

        for (dir in dirsToZip) {
            // An explicit directory entry keeps the top-level folder in the archive even when it
            // is empty, for example "saves/".
            zos.putNextEntry(ZipEntry("${dir.name}/"))
            zos.closeEntry()
            zipDir(zos, dir, dir.name)
        }

        // Closing before the toast flushes the buffered stream and writes the zip's central
        // directory, so success is reported only once the archive is complete.
        zos.close()
        withContext(Dispatchers.Main) {
            WinToast.show(context, R.string.saves_import_export_exported, 0)
        }
    } catch (e: Exception) {
        // Close errors are swallowed so that the original exception is the one logged and shown.
        runCatching { zos?.close() }
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            WinToast.show(context, activity.getString(R.string.saves_import_export_exported_failed, e.message), 0)
        }
    }
}

// Recursively writes the contents of dir into the archive under baseName.
private fun zipDir(zos: ZipOutputStream, dir: File, baseName: String) {
    val files = dir.listFiles() ?: return
    for (file in files) {
        val entryName = if (baseName.isEmpty()) file.name else "$baseName/${file.name}"
        if (file.isDirectory) {
            zos.putNextEntry(ZipEntry("$entryName/"))
            zos.closeEntry()
            zipDir(zos, file, entryName)
        } else {
            zos.putNextEntry(ZipEntry(entryName))
            // The use block closes only the input file, so the zip stream stays open for later
            // entries.
            FileInputStream(file).use { it.copyTo(zos) }
            zos.closeEntry()
        }
    }
}
