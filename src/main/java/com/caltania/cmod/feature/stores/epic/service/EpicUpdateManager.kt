/*
 * Works out how an installed Epic build differs from the live one and applies that difference.
 * diff fetches the live manifest and compares it, by filename and file hash, with the manifest
 * saved at install time, yielding the files to rewrite and the names to delete. checkForUpdate
 * turns that diff into sizes and counts, and it only diffs when the build versions differ.
 * updateGame rewrites the changed files through the download manager, deletes the removed ones,
 * then saves the new manifest and game record.
 */
package com.caltania.cmod.feature.stores.epic.service

import android.content.Context
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.manifest.FileManifest
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import java.io.File
import javax.inject.Inject

/** Compares an installed build with the live one and applies the difference. */
class EpicUpdateManager @Inject constructor(
    private val epicManager: EpicManager,
    private val epicDownloadManager: EpicDownloadManager,
) {
    /**
     * changed holds live FileManifest entries to download; removed holds filenames relative to the
     * install folder.
     */
    private class Diff(val result: EpicManager.ManifestResult, val changed: List<FileManifest>, val removed: List<String>)

    /**
     * With no saved manifest, oldFiles is empty, so every live file counts as changed and none as
     * removed.
     */
    private suspend fun diff(game: EpicGame): Diff {
        val result = epicManager.fetchManifest(game).getOrThrow()
        val oldFiles = epicManager.loadInstalledManifest(game)?.fileManifestList?.elements.orEmpty().associateBy { it.filename }
        val newFiles = result.manifest.fileManifestList.elements
        /**
         * A file is changed when it is new or its hash differs: old {a:h1, b:h2} against new
         * {a:h1, b:h3, c:h4} gives changed [b, c].
         */
        val changed = newFiles.filter { oldFiles[it.filename]?.hash?.contentEquals(it.hash) != true }
        /**
         * Filenames present only in the old build; in the example above this is empty, and
         * dropping a from the new build would make it [a].
         */
        val removed = oldFiles.keys - newFiles.map { it.filename }.toSet()
        return Diff(result, changed, removed.toList())
    }

    /**
     * Every failure, network or parse, comes back as a message rather than a thrown exception.
     */
    suspend fun checkForUpdate(game: EpicGame): EpicUpdateInfo =
        try {
            val result = epicManager.fetchManifest(game).getOrThrow()
            // Versions are compared as strings, so any difference counts as an update, including a
            // version older than the installed one.
            if (result.buildVersion == game.version) {
                EpicUpdateInfo()
            } else {
                val diff = diff(game)
                // A set of chunk guids, so a chunk shared by several changed files is counted once
                // in downloadSize.
                val chunks = diff.changed.flatMap { it.chunkParts }.map { it.guidStr }.toSet()
                EpicUpdateInfo(
                    hasUpdate = true,
                    downloadSize = result.manifest.chunkDataList.elements.filter { it.guidStr in chunks }.sumOf { it.fileSize },
                    changedFileCount = diff.changed.size,
                    removedFileCount = diff.removed.size,
                )
            }
        } catch (e: Exception) {
            EpicUpdateInfo(message = e.message ?: "Update check failed")
        }

    /** Rewrites the changed files, deletes the removed ones and records the new build. */
    suspend fun updateGame(context: Context, game: EpicGame, downloadInfo: DownloadInfo) {
        // Unlike checkForUpdate, failures here propagate, so the calling job is marked FAILED.
        val diff = diff(game)
        val installDir = File(game.installPath)
        if (diff.changed.isNotEmpty()) {
            epicDownloadManager.repairFiles(context, game, diff.result, diff.changed, installDir, downloadInfo)
        }
        // The Boolean result of delete is not checked, so a file that cannot be deleted stays on
        // disk without an error.
        diff.removed.forEach { File(installDir, it).delete() }
        // Saved only after the files are written, so if the repair throws, the old manifest
        // remains and the next diff finds the same changes again.
        epicManager.saveInstalledManifest(game, diff.result.bytes)
        epicManager.updateGame(
            game.copy(version = diff.result.buildVersion, installSize = diff.result.manifest.fileManifestList.elements.sumOf { it.fileSize }),
        )
    }
}
