/*
 * Fetches download sizes for a set of products concurrently and maps each id to its size.
 */
package com.caltania.cmod.feature.stores.gog.service

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun GOGManager.productDownloadSizes(
    productIds: Set<String>,
    gameId: String,
): Map<String, Long> = coroutineScope {
    productIds
        .map { productId ->
            async { productDownloadSize(productId, gameId) }
        }
        .map { it.await() }
        .filter { (_, size) -> size > 0L }
        .toMap()
}
