/*
 * Restores game save files from a user-chosen zip archive into the game's save locations. The
 * archive is read on the calling coroutine, and the code switches to the main thread only for the
 * toast and dismissal. Entries under saves/ go beneath a Goldberg saves parent. Documents/, Saved
 * Games/ and AppData/ entries go into the container's wine user profile, but only when a library
 * shortcut is found. All other entries are ignored.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.net.Uri
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.shared.ui.toast.WinToast
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** True if this file resolves to a location inside [dir]. */
private fun File.isInside(dir: File): Boolean =
    canonicalPath.startsWith(dir.canonicalPath + File.separator)

internal suspend fun importGameSaves(
    context: Context,
    uri: Uri,
    activity: UnifiedActivity,
    app: SteamApp,
    isCustom: Boolean,
    isEpic: Boolean,
    epicId: Int,
    onDismissRequest: () -> Unit,
) {
    var zis: ZipInputStream? = null
    try {
        // If no stream can be opened, the function returns quietly with no toast and no dismissal.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return
        zis = ZipInputStream(BufferedInputStream(inputStream))

        val manager = ContainerManager(context)
        val shortcut = activity.findLibraryShortcutForGame(manager, app, isCustom, isEpic, epicId)

        // For a Steam game, the entry saves/slot1.sav lands at <app
        // dir>/steam_settings/saves/slot1.sav, because the entry name keeps its prefix.
        val goldbergSavesParent =
            File(
                if (isEpic) app.gameDir else SteamService.getAppDirPath(app.id),
                if (isEpic) "" else "steam_settings",
            )
        // Without a shortcut there is no container, so profile-folder entries have nowhere to go
        // and are skipped.
        val winePrefix =
            if (shortcut != null) {
                File(
                    shortcut.container.rootDir,
                    ".wine/drive_c/users/xuser",
                )
            } else {
                null
            }

        var entry = zis.nextEntry
        while (entry != null) {
            val name = entry.name
            // Entries whose path escapes the target directory are skipped
            val targetDir =
                when {
                    // isInside compares canonical paths with a trailing separator, so a name such
                    // as saves/../../x that climbs out of the parent yields null and is dropped.
                    name.startsWith("saves/") -> {
                        File(goldbergSavesParent, name).takeIf { it.isInside(goldbergSavesParent) }
                    }

                    winePrefix != null &&
                        (
                            name.startsWith("Documents/") ||
                                name.startsWith("Saved Games/") ||
                                name.startsWith("AppData/")
                        )
                    -> {
                        File(winePrefix, name).takeIf { it.isInside(winePrefix) }
                    }

                    else -> {
                        null
                    }
                }

            if (targetDir != null) {
                // Directory entries only create folders, while file entries first create any
                // missing parents.
                if (entry.isDirectory) {
                    targetDir.mkdirs()
                } else {
                    targetDir.parentFile?.mkdirs()
                    FileOutputStream(targetDir).use { fos ->
                        val bufferSize = 8192
                        val buffer = ByteArray(bufferSize)
                        var read: Int
                        // read returns -1 at the end of the current entry rather than the whole
                        // archive, so this loop copies only this entry's bytes.
                        while (zis.read(buffer).also { read = it } > 0) {
                            fos.write(buffer, 0, read)
                        }
                    }
                }
            }

            zis.closeEntry()
            entry = zis.nextEntry
        }
        zis.close()

        withContext(Dispatchers.Main) {
            WinToast.show(context, R.string.saves_import_export_imported, 0)
            onDismissRequest()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        val errorMsg = e.message
        // Any failure shows the exception message and leaves the dialog open, and files extracted
        // before the failure stay on disk.
        withContext(Dispatchers.Main) {
            WinToast.show(
                context,
                activity.getString(
                    R.string.saves_import_export_imported_failed,
                    errorMsg,
                ),
                0,
            )
        }
    } finally {
        // Runs when an exception skipped the close above, and zis is still null if the input
        // stream never opened.
        zis?.close()
    }
}
