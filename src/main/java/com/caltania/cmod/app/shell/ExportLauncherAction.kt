/*
 * Writes a game's save folders into a zip at a user-chosen content URI and reports the result with
 * a toast. The action zips the Goldberg saves folder and, when a library shortcut exists, the
 * container's Documents, Saved Games and AppData folders, each through the recursive zipDirectory.
 * On success it closes the archive and runs the success notice on the main thread. On any
 * exception it tries to close the stream and shows the failure notice.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.net.Uri
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.runtime.container.ContainerManager
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runExportLauncherAction(
        context: Context,
        uri: Uri,
        activity: UnifiedActivity,
        app: SteamApp,
        isCustom: Boolean,
        isEpic: Boolean,
        epicId: Int,
        onDismissRequest: () -> Unit,
) {
        // Declared outside the try so the catch block can close a partly written archive.
        var openZip: ZipOutputStream? = null
        try {
                // If the resolver gives no stream, the function returns quietly, with no toast and
                // no dismissal.
                val outputStream = context.contentResolver.openOutputStream(uri) ?: return
                val zos = ZipOutputStream(BufferedOutputStream(outputStream))
                openZip = zos

                // Find the shortcut for this game to get container info
                val containerManager = ContainerManager(context)
                val shortcut =
                        activity.findLibraryShortcutForGame(
                                containerManager,
                                app,
                                isCustom,
                                isEpic,
                                epicId,
                        )

                // Collect directories to export
                val dirsToZip = mutableListOf<File>()

                // 1. Goldberg saves (if exists)
                val steamSaves =
                        File(SteamService.getAppDirPath(app.id), "steam_settings/saves")
                if (steamSaves.exists() && steamSaves.isDirectory) {
                        dirsToZip.add(steamSaves)
                }

                // 2. Windows user directories (if container exists)
                if (shortcut != null) {
                        // Path to the container's user profile. Each folder below is added only if
                        // it exists, always in the order Documents, Saved Games, AppData.
                        val userDir = File(shortcut.container.rootDir, ".wine/drive_c/users/xuser")
                        val documents = File(userDir, "Documents")
                        val savedGames = File(userDir, "Saved Games")
                        val appData = File(userDir, "AppData")

                        if (documents.exists()) dirsToZip.add(documents)
                        if (savedGames.exists()) dirsToZip.add(savedGames)
                        if (appData.exists()) dirsToZip.add(appData)
                }

                // Zip all collected directories
                dirsToZip.forEach { dir ->
                        val baseName = dir.name // "saves", "Documents", "Saved Games", "AppData"
                        // Each folder becomes a top-level directory entry named after its last
                        // path segment, for example "Saved Games/", so paths inside the archive
                        // stay relative.
                        zos.putNextEntry(ZipEntry("$baseName/"))
                        zos.closeEntry()
                        zipDirectory(zos, dir, baseName)
                }

                // Closing writes the zip's central directory and flushes the buffered stream. The
                // success notice runs only once this has succeeded.
                zos.close()
                withContext(Dispatchers.Main) { showExportSuccessNotice(context, onDismissRequest) }
        } catch (e: Exception) {
                e.printStackTrace()
                // Errors while closing are swallowed so the failure notice still reports the
                // original exception.
                runCatching { openZip?.close() }
                withContext(Dispatchers.Main) {
                        showExportFailureNotice(context, activity, e)
                }
        }
}

/** Zips a directory recursively into a ZipOutputStream. */
private fun zipDirectory(zos: ZipOutputStream, dir: File, baseName: String) {
        // A null listing, such as for an unreadable directory, adds no entries at this level.
        val files = dir.listFiles() ?: return
        for (file in files) {
                // Entry names nest under the parent's name. For example, base "saves" and file
                // "slot1.sav" give "saves/slot1.sav".
                val entryName = if (baseName.isEmpty()) file.name else "$baseName/${file.name}"
                if (file.isDirectory) {
                        zos.putNextEntry(ZipEntry("$entryName/"))
                        zos.closeEntry()
                        zipDirectory(zos, file, entryName)
                } else {
                        zos.putNextEntry(ZipEntry(entryName))
                        FileInputStream(file).use { fis ->
                                val buffer = ByteArray(8192)
                                var len: Int
                                // Copies in 8192-byte chunks until read returns -1 at end of file.
                                // An empty file still gets an entry, with no data.
                                while (fis.read(buffer).also { len = it } > 0) {
                                        zos.write(buffer, 0, len)
                                }
                        }
                        zos.closeEntry()
                }
        }
}
