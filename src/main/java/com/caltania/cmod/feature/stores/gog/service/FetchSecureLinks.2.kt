package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.gog.api.SecureLinksResponse

import kotlin.Pair
import kotlin.Result

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
     * Fetches generation-1 secure links for all product IDs in parallel.
     */
internal suspend fun GOGDownloadManager.fetchSecureLinks(
    productIds: Set<String>,
    securePath: String,
): List<Pair<String, Result<SecureLinksResponse>>> = coroutineScope {
    // One coroutine per product ID, with no cap. Results follow the set's iteration order, and an
    // empty set returns an empty list.
    productIds.map { pid ->
        async { fetchSecureLinkPair(pid, securePath) }
    }.awaitAll()
}
