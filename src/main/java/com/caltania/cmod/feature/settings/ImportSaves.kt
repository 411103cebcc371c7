/*
 * Extracts a zip archive of save data into a container's Wine drive_c, with a loading dialog shown
 * before and a completion or error dialog after. Entries the settings dialog excludes are skipped.
 * The rest are routed by their top-level folder, and any other entry is dropped. Dialog calls
 * switch to the main thread, but the file work runs on the caller's dispatcher.
 */
package com.caltania.cmod.feature.settings

import androidx.appcompat.app.AppCompatDialog

import com.caltania.cmod.runtime.container.Container

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ==================== IMPORT SAVES ====================
suspend fun importSaves(zipFile: File, dialog: ContainerSettingsComposeDialog, container: Container) {
    val progressDialog: AppCompatDialog = withContext(Dispatchers.Main) {
        createLoadingDialog(dialog)
    }

    try {
        ZipFile(zipFile).use { zipFile ->
            val usersDir = File(container.getRootDir(), ".wine/drive_c/users")
            val xuserDir = File(usersDir, "xuser")
            val entries = zipFile.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val entryPath = entry.name
                if (dialog.isPathExcluded(entryPath)) continue

                // Map the archive's top-level folders to their place inside drive_c
                val target = when {
                    // For example, "users/x/a.sav" becomes drive_c/users/x/a.sav.
                    entryPath.startsWith("users/") -> File(usersDir.parentFile, entryPath)
                    entryPath.startsWith("ProgramData/") -> File(usersDir.parentFile, entryPath)
                    // For example, "xuser/a.sav" lands in drive_c/users/xuser/a.sav.
                    entryPath.startsWith("xuser/") -> File(usersDir, entryPath)
                    // For example, "Documents/a.sav" becomes drive_c/users/xuser/Documents/a.sav.
                    entryPath.startsWith("Documents/") || entryPath.startsWith("Saved Games/") || entryPath.startsWith("AppData/") ->
                        File(xuserDir, entryPath)

                    else -> null
                }
                target?.let {
                    // Skip entries whose path leaves drive_c (e.g. through "..")
                    if (!it.normalize().startsWith(usersDir.parentFile.normalize())) return@let
                    if (entry.isDirectory) {
                        it.mkdirs()
                    } else {
                        // The archive may list a file without its folder entries, and writing
                        // would fail if the parent folder were missing.
                        it.parentFile?.mkdirs()
                        zipFile.getInputStream(entry).use { input ->
                            FileOutputStream(it).use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
                }
            }
        }

        // This runs only after every entry has been processed and the archive has been closed.
        withContext(Dispatchers.Main) {
            showImportComplete(progressDialog, dialog)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            showImportError(progressDialog, dialog, e)
        }
    }
}
