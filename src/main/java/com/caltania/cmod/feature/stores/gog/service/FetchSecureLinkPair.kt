/*
 * Requests a secure link for one product at generation 1 and pairs the result with its product id.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.gog.api.SecureLinksResponse

import kotlin.Pair
import kotlin.Result

internal suspend fun GOGDownloadManager.fetchSecureLinkPair(
    productId: String,
    securePath: String,
): Pair<String, Result<SecureLinksResponse>> =
    productId to apiClient.getSecureLink(productId, securePath, generation = 1)
