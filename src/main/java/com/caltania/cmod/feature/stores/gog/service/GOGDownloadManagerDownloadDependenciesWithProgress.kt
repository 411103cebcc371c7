/*
 * Wraps downloadDependencies with a fresh DownloadInfo so that a plain float callback can follow
 * its progress.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.Result

internal suspend fun GOGDownloadManager.downloadDependenciesWithProgress(
    dependencies: List<String>,
    onProgress: ((Float) -> Unit)?,
    gameId: String,
    gameDir: File,
    supportDir: File,
): Result<Unit> {
    // When there is nothing to download, it returns success without building a DownloadInfo or
    // calling the callback.
    if (dependencies.isEmpty()) return Result.success(Unit)

    val downloadInfo = DownloadInfo(1, 0, CopyOnWriteArrayList())
    onProgress?.let { downloadInfo.addProgressListener(it) }

    val downloadResult = downloadDependencies(gameId, dependencies, gameDir, supportDir, downloadInfo)
    // A final 1f is sent only on success, so after a failure the callback keeps its last reported
    // value.
    if (downloadResult.isSuccess) onProgress?.invoke(1f)

    return downloadResult
}
