/*
 * Requests secure CDN links for a set of product IDs, with one coroutine per ID and no cap on how
 * many run at once. The result pairs each ID with its own result. The two overloads differ in how
 * a link is requested.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.gog.api.GOGBuild
import com.caltania.cmod.feature.stores.gog.api.SecureLinksResponse
import kotlin.Pair
import kotlin.Result
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun GOGDownloadManager.fetchSecureLinks(
    productIds: Set<String>,
    selectedBuild: GOGBuild,
): List<Pair<String, Result<SecureLinksResponse>>> =
    coroutineScope {
        productIds
            .map { productId ->
                async {
                    // The path is fixed to "/" and the generation comes from the selected build;
                    // the other overload takes the path from the caller.
                    productId to apiClient.getSecureLink(productId, "/", selectedBuild.generation)
                }
            }.awaitAll()
    }

/**
     * Fetches generation-1 secure links for all product IDs in parallel.
     */
internal suspend fun GOGDownloadManager.fetchSecureLinks(
    productIds: Set<String>,
    securePath: String,
): List<Pair<String, Result<SecureLinksResponse>>> = coroutineScope {
    // The request is delegated to fetchSecureLinkPair, which builds the pair itself.
    productIds.map { pid ->
        async { fetchSecureLinkPair(pid, securePath) }
    }.awaitAll()
}
