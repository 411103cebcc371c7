/*
 * Downloads a named file into the app's files directory, using SteamService's fallback fetch and
 * passing progress updates to the caller's callback.
 */
package com.caltania.cmod.feature.stores.steam.service

import android.content.Context
import java.io.File
import timber.log.Timber

internal class FileDownloadTask(
    private val fileName: String,
    private val context: Context,
    private val onDownloadProgress: (Float) -> Unit,
) {
    suspend fun run() {
        Timber.i("$fileName will be downloaded")
        val dest = File(context.filesDir, fileName)
        Timber.d("Downloading $fileName to $dest")
        SteamService.fetchFileWithFallback(fileName, dest, context, onDownloadProgress)
    }
}
