/*
 * Fetches refreshed secure links for every product id of a download context concurrently,
 * delegating each fetch to the download manager.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.gog.api.SecureLinksResponse
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlin.Pair
import kotlin.Result

internal suspend fun refreshedSecureLinks(
    context: GOGDownloadManager.SecureLinkContext,
    manager: GOGDownloadManager,
): List<Pair<String, Result<SecureLinksResponse>>> = coroutineScope {
    // Results come back in productIds order, and an exception thrown by any fetch cancels the
    // others.
    context.productIds.map { productId ->
        async {
            manager.fetchRefreshedSecureLink(productId, context)
        }
    }.awaitAll()
}
