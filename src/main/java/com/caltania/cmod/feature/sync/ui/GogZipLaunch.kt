/*
 * Writes a game's GOG cloud saves as a zip into the document at the given URI, working on the IO
 * dispatcher. It raises the busy flag around the work and then reports success or failure through
 * notify.
 */
package com.caltania.cmod.feature.sync.ui

import android.content.Context
import android.net.Uri
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.gog.service.GOGService
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun gogZipLaunch(
    context: Context,
    uri: Uri,
    gameId: String,
    targetContainerId: Int?,
    notify: (String, Int) -> Unit,
    setGogZipBusy: (Boolean) -> Unit,
) {
    setGogZipBusy(true)
    val result =
        withContext(Dispatchers.IO) {
            // Any exception from opening or exporting becomes a failed BackupResult, carrying its
            // message or the generic failure text.
            runCatching {
                // If the resolver returns a null stream, the result is a failure rather than an
                // exception.
                context.contentResolver.openOutputStream(uri)?.use { stream ->
                    GOGService.exportCloudSavesZip(context, gameId, stream, targetContainerId)
                }
                    ?: GameSaveBackupManager.BackupResult(
                        false,
                        context.getString(R.string.cloud_saves_gog_zip_failed),
                    )
            }.getOrElse { throwable ->
                GameSaveBackupManager.BackupResult(
                    false,
                    throwable.message ?: context.getString(R.string.cloud_saves_gog_zip_failed),
                )
            }
        }
    // Cleared only after the IO block returns, so the busy flag spans the whole export.
    setGogZipBusy(false)
    val message =
        if (result.success) {
            context.getString(R.string.cloud_saves_gog_zip_success)
        } else {
            // A failure with a blank message falls back to the generic failure text.
            result.message.ifBlank { context.getString(R.string.cloud_saves_gog_zip_failed) }
        }
    notify(message, 0)
}
