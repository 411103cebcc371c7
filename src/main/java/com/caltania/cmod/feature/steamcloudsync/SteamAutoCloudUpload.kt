/*
 * Pushes one app's detected created, modified and deleted save files to Steam Cloud. The function
 * first runs local guards: it refuses to wipe cloud saves when no local files exist, then checks
 * the file count, each file's size and the total bytes against the app's limits. Only then does it
 * open a session through SteamService.withWnSession. Inside that session it begins a batch,
 * uploads each file with its hex SHA and a timestamp in seconds, and completes the batch with a
 * success or failure code. Each early failure returns an unsuccessful UserFilesUploadResult with
 * zeroed counts.
 */
package com.caltania.cmod.feature.steamcloudsync

import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.data.UserFileInfo
import com.caltania.cmod.feature.stores.steam.data.UserFilesUploadResult
import com.caltania.cmod.feature.stores.steam.service.SteamService
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

/**
 * Per-file cap of 100 MiB (104,857,600 bytes), checked against the managed files before the
 * session and again for each upload inside it.
 */
private val STEAM_CLOUD_MAX_FILE_BYTES = 100L * 1024L * 1024L

/**
 * Uploads the detected changes to Steam Cloud; reports failure rather than claiming success.
 * Local quota and size checks run before a wn-steam-client session is requested.
 */
internal suspend fun uploadFiles(
    app: SteamApp,
    fileChanges: SteamAutoCloud.FileChanges,
    managedFiles: List<UserFileInfo>,
    prefixToPath: (String) -> String,
    onProgress: ((String, Float) -> Unit)?,
    clientId: Long,
    scope: CoroutineScope,
): UserFilesUploadResult {
    // This flag goes to uploadNameFor, so deletes and uploads name their cloud files the same way.
    val hasUfsPatterns = app.ufs.saveFilePatterns.isNotEmpty()
    fun UserFileInfo.uploadName(): String = SteamAutoCloud.uploadNameFor(this, hasUfsPatterns)

    val filesToDelete: List<String> = fileChanges.filesDeleted.map { it.uploadName() }
    // The union merges the created and modified collections, and the filter drops files that have
    // vanished from disk since detection so the batch never lists them.
    val filesToUpload: List<Pair<String, UserFileInfo>> =
        (fileChanges.filesCreated union fileChanges.filesModified)
            .map { it.uploadName() to it }
            .filter { (_, file) -> Files.exists(file.getAbsPath(prefixToPath)) }

    // totalFiles only decides whether the final "Upload complete" progress fires; finalFileCount
    // is the post-sync file set that the quota checks use.
    val totalFiles = filesToUpload.size
    val finalFileCount = managedFiles.size
    // With deletions pending, nothing to upload and no managed local files, the sync would empty
    // the cloud. For example, 3 deletes, 0 uploads and an empty managedFiles return failure here.
    if (filesToUpload.isEmpty() && filesToDelete.isNotEmpty() &&
        managedFiles.isEmpty()
    ) {
        Timber.e(
            "Refusing to delete all ${filesToDelete.size} cloud file(s) for ${app.id}: " +
                "no local save files found; preserving cloud saves",
        )
        return UserFilesUploadResult(
            success = false,
            appChangeNumber = 0,
            uploadedFiles = 0,
            bytesTransferred = 0,
        )
    }
    // Check the managed post-upload file list against the app's quotas up front to fail fast
    // on obvious overshoot.
    if (app.ufs.maxNumFiles > 0 && finalFileCount > app.ufs.maxNumFiles) {
        Timber.e(
            "Steam cloud upload would exceed file count quota for ${app.id}: $finalFileCount > ${app.ufs.maxNumFiles}",
        )
        return UserFilesUploadResult(success = false, appChangeNumber = 0, uploadedFiles = 0, bytesTransferred = 0)
    }
    // Sums the sizes of the managed files that exist on disk; missing files are skipped and add
    // nothing.
    var totalManagedBytes = 0L
    managedFiles.forEach { file ->
        val absPath = file.getAbsPath(prefixToPath)
        if (!Files.exists(absPath)) {
            return@forEach
        }

        val size = Files.size(absPath)
        // One oversized managed file aborts the whole upload before any session is requested.
        if (size > STEAM_CLOUD_MAX_FILE_BYTES) {
            Timber.e(
                "Steam cloud upload would exceed per-file limit for ${file.prefixPath}: $size > $STEAM_CLOUD_MAX_FILE_BYTES",
            )
            return UserFilesUploadResult(success = false, appChangeNumber = 0, uploadedFiles = 0, bytesTransferred = 0)
        }
        totalManagedBytes += size
    }

    // A quota of zero or less skips this check. For example, a quota of 1,000,000 with 1,200,000
    // managed bytes fails.
    if (app.ufs.quota > 0 && totalManagedBytes > app.ufs.quota) {
        Timber.e("Steam cloud upload would exceed byte quota for ${app.id}: $totalManagedBytes > ${app.ufs.quota}")
        return UserFilesUploadResult(success = false, appChangeNumber = 0, uploadedFiles = 0, bytesTransferred = 0)
    }

    Timber.i(
        "Beginning app upload batch with ${filesToDelete.size} file(s) to delete and " +
            "${filesToUpload.size} file(s) to upload",
    )

    // Uploads go over wn-steam-client; a null result means no logged-on session or no batch.
    // Per-file skips (too-large / unreadable) are tracked and surfaced via a Timber summary;
    // any skip fails the whole sync (allOk=false).
    val wnUploadResult =
        SteamService.withWnSession { session ->
            val batch =
                session.beginCloudUploadBatch(
                    app.id, filesToUpload.map { it.first }, filesToDelete, clientId,
                )
            // A refused batch yields null, which the code below treats the same as having no
            // session.
            if (batch == null) return@withWnSession null

            // Any per-file failure (too-large, unreadable, rejected upload) flips allOk so the
            // batch is completed as failed.
            var allOk = true
            var uploaded = 0
            var bytes = 0L
            val skippedFiles = mutableListOf<String>()
            filesToUpload.forEach { (name, file) ->
                val absPath = file.getAbsPath(prefixToPath)
                // An unreadable size becomes -1, which passes the size check, so the read below
                // logs the failure and skips the file.
                val size = runCatching { Files.size(absPath) }.getOrDefault(-1L)
                if (size > STEAM_CLOUD_MAX_FILE_BYTES) {
                    Timber.e(
                        "wn cloud upload: %s is too large to upload (%d > %d bytes); skipping",
                        file.prefixPath, size, STEAM_CLOUD_MAX_FILE_BYTES,
                    )
                    skippedFiles.add(file.filename)
                    allOk = false
                    return@forEach
                }
                val data = runCatching { Files.readAllBytes(absPath) }.getOrElse { t ->
                    Timber.e(t, "wn cloud upload: cannot read ${file.prefixPath}; skipping")
                    skippedFiles.add(file.filename)
                    allOk = false
                    return@forEach
                }
                onProgress?.invoke("Uploading ${file.filename}", 0f)
                // The SHA is sent as lowercase two-digit hex per byte, and the timestamp is
                // converted from milliseconds to seconds, so 12,345 becomes 12.
                val ok = session.uploadCloudFile(
                    app.id, name, data, file.sha.joinToString(separator = "") { "%02x".format(it) },
                    file.timestamp / 1000L, batch.batchId,
                )
                // Only accepted uploads count toward uploaded and bytes; a rejected file leaves
                // allOk false but the loop continues with the rest.
                if (ok) { uploaded++; bytes += data.size; onProgress?.invoke("Uploading ${file.filename}", 1f) } else allOk = false
            }
            if (skippedFiles.isNotEmpty()) {
                Timber.e("wn cloud upload: %d file(s) skipped and NOT uploaded: %s", skippedFiles.size, skippedFiles.joinToString(", "))
            }
            // Batch result code: 1 on success, 2 on failure.
            val completed = session.completeCloudUploadBatch(
                app.id, batch.batchId, if (allOk) 1 else 2,
            )
            Timber.i("cloud upload via wn-steam-client: batch=${batch.batchId} uploaded=$uploaded/${filesToUpload.size} ok=$allOk completed=$completed")
            val appChangeNumber = batch.appChangeNumber
            // Success requires every file to succeed and the batch completion to be accepted;
            // appChangeNumber comes from the batch start.
            UserFilesUploadResult(allOk && completed, appChangeNumber, uploaded, bytes)
        }

    return if (wnUploadResult != null) {
        // Final progress fires only when at least one file was queued for upload.
        if (totalFiles > 0) onProgress?.invoke("Upload complete", 1f)
        wnUploadResult
    } else {
        // Reached when withWnSession yields null, which covers both no logged-on session and a
        // refused batch.
        Timber.e("Steam cloud upload failed: no logged-on session for app ${app.id}")
        UserFilesUploadResult(success = false, appChangeNumber = 0, uploadedFiles = 0, bytesTransferred = 0)
    }
}
