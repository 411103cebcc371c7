/*
 * Worker loop that claims the next depot index from the shared counter, fetches that depot's
 * manifest through apiClient, stores the result in its own perDepot slot, and posts progress.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.gog.api.Depot
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo

import java.util.concurrent.atomic.AtomicInteger

import kotlin.Result

internal suspend fun GOGDownloadManager.fetchDepotWorker(
    nextIndex: AtomicInteger,
    filesToDownload: List<Depot>,
    perDepot: Array<Result<String>?>,
    platform: String,
    timestamp: String,
    completed: AtomicInteger,
    downloadInfo: DownloadInfo,
) {
    while (true) {
        val i = nextIndex.getAndIncrement()
        if (i >= filesToDownload.size) break
        val d = filesToDownload[i]
        perDepot[i] = apiClient.fetchDepotManifestV1(d.productId, platform, timestamp, d.manifest)
        // completed counts finished fetches across all workers, so the message shows overall
        // progress, for example 3/8.
        val done = completed.incrementAndGet()
        downloadInfo.updateStatusMessage("Fetching depot $done/${filesToDownload.size}")
    }
}
