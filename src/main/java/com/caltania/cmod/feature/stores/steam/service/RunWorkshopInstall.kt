/*
 * Installs one Workshop item by wiping its old files, downloading manifest content into a per-app,
 * per-item directory, then saving an optional preview image and a JSON metadata file. A shared
 * in-flight set blocks concurrent installs of the same item, and the finally block releases the
 * entry once added.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.CaBundleExtractor
import com.caltania.cmod.feature.stores.steam.workshop.WorkshopModsGenerator
import java.io.File
import org.json.JSONObject
import timber.log.Timber

internal suspend fun runWorkshopInstall(
    manifestId: Long,
    publishedFileId: Long,
    appId: Int,
    previewUrl: String,
    title: String,
    fileSizeBytes: Long,
    timeUpdated: Long,
): Boolean {
    // A zero manifest id is rejected before the in-flight set is touched.
    if (manifestId == 0L) {
        Timber.w("Workshop item $publishedFileId has no content manifest — cannot install")
        return false
    }
    // add returns false if the id is already present; this return sits outside the try, so the
    // other install's entry is left in place.
    if (!SteamService.workshopInstallsInFlight.add(publishedFileId)) {
        Timber.w("Workshop item $publishedFileId — install already in progress")
        return false
    }
    try {
        val svc = SteamService.instance ?: return false
        val ctx = svc.applicationContext ?: return false
        val caPath = CaBundleExtractor.ensureBundle(ctx)
        val contentDir = WorkshopModsGenerator.contentDir(ctx, appId, publishedFileId)
        val metaFile = WorkshopModsGenerator.metaFile(ctx, appId, publishedFileId)
        val previewFile = WorkshopModsGenerator.previewFile(ctx, appId, publishedFileId)

        // Clear any files left by a previous install before downloading.
        metaFile.delete()
        previewFile.delete()
        contentDir.deleteRecursively()
        contentDir.mkdirs()

        // A null from withWnSession becomes -1, so a missing session and a failed download both
        // take the failure branch.
        val bytesWritten = SteamService.withWnSession {
            downloadWorkshopBytes(appId, manifestId, contentDir, caPath)
        } ?: -1L

        if (bytesWritten < 0) {
            Timber.w("Workshop content download failed for item $publishedFileId (app $appId)")
            contentDir.deleteRecursively()
            return false
        }

        // Remove the downloader's .DepotDownloader side directory from the content dir.
        java.io.File(contentDir, ".DepotDownloader").deleteRecursively()

        // Preview image (if any) and metadata. Preview failure is non-fatal.
        if (previewUrl.isNotBlank()) {
            runCatching {
                SteamService.downloadWorkshopPreview(previewUrl, previewFile)
            }.onFailure { Timber.d(it, "Workshop preview download skipped for $publishedFileId") }
        }
        // Metadata is written last, after the content succeeded; if writing throws, the exception
        // propagates but finally still frees the in-flight entry.
        metaFile.writeText(
            org.json.JSONObject()
                .put("title", title)
                .put("fileSize", fileSizeBytes)
                .put("timeUpdated", timeUpdated)
                .put("manifestId", manifestId)
                .toString(),
            Charsets.UTF_8,
        )

        Timber.i("Workshop item $publishedFileId installed for app $appId ($bytesWritten bytes)")
        return true
    } finally {
        SteamService.workshopInstallsInFlight.remove(publishedFileId)
    }
}
