/*
 * Fetches the manifests for a list of depots through a small pool of coroutine workers and returns
 * the results in the same order as the input depots. The workers share an atomic index as a work
 * queue and write into a shared array. Each worker takes an index, fetches that depot's manifest
 * and stores the result at that index. It then advances the caller's completion counter and posts
 * a status message to the download info.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.gog.api.Depot
import com.caltania.cmod.feature.stores.gog.api.DepotManifest
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import java.util.concurrent.atomic.AtomicInteger
import kotlin.Result
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun GOGDownloadManager.fetchDepotManifests(
    depots: List<Depot>,
    depotCompleted: AtomicInteger,
    downloadInfo: DownloadInfo,
): List<Result<DepotManifest>?> =
    coroutineScope {
        // Caps the worker count at 8, so 3 depots get 3 workers and 20 get 8; with no depots one
        // worker still starts and stops at once.
        val concurrency = minOf(8, depots.size).coerceAtLeast(1)
        val index = AtomicInteger(0)
        val allDepots = arrayOfNulls<Result<DepotManifest>>(depots.size)
        (0 until concurrency).map {
            async {
                while (true) {
                    // getAndIncrement hands each index to exactly one worker, so no depot is
                    // fetched twice even though the workers race.
                    val i = index.getAndIncrement()
                    if (i >= depots.size) break
                    allDepots[i] = apiClient.fetchDepotManifest(depots[i].manifest)
                    // The count reflects the order in which fetches finish, not the depot index.
                    val done = depotCompleted.incrementAndGet()
                    downloadInfo.updateStatusMessage("Fetching depot $done/${depots.size}")
                }
            }
        }.awaitAll()
        allDepots.toList()
    }
