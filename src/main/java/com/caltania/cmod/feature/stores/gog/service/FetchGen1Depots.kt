package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.gog.api.Depot
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo

import java.util.concurrent.atomic.AtomicInteger

import kotlin.Result
import kotlin.math.min

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
     * Fetches Gen1 depot manifests.
     *
     * Concurrency model: bounded worker pool. We allocate
     * `min(8, filesToDownload.size).coerceAtLeast(1)` worker coroutines and let
     * each one claim indices off a shared `nextIndex` counter via
     * `getAndIncrement()`. Each worker writes its result directly into the
     * array slot it claimed, so no two workers ever write the same slot.
     */
internal suspend fun GOGDownloadManager.fetchGen1Depots(
    filesToDownload: List<Depot>,
    platform: String,
    timestamp: String,
    downloadInfo: DownloadInfo,
): List<Result<String>?> = coroutineScope {
    // Caps concurrent fetches at 8: 3 depots get 3 workers, 20 get 8. An empty list still gets one
    // worker, which exits at once.
    val parallelism = min(8, filesToDownload.size)
        .coerceAtLeast(1)
    val nextIndex = AtomicInteger(0)
    val perDepot = arrayOfNulls<Result<String>?>(filesToDownload.size)
    val completed = AtomicInteger(0)
    (0 until parallelism).map {
        async {
            fetchDepotWorker(
                nextIndex, filesToDownload, perDepot,
                platform, timestamp, completed, downloadInfo,
            )
        }
    }.awaitAll()
    // Results stay in filesToDownload order, not completion order, because each result is stored
    // at its claimed index.
    perDepot.toList()
}
