/*
 * Returns a product's download size paired with its id, taken from the local database for the base
 * game and from the GOG API otherwise.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.gog.api.GOGApiClient

internal suspend fun GOGManager.productDownloadSize(
    productId: String,
    gameId: String,
): Pair<String, Long> {
    val size = if (productId == gameId) {
        getGameFromDbById(gameId)?.downloadSize ?: 0L
    } else {
        // A failed request or an absent size becomes 0.
        GOGApiClient.getGameById(context, productId, listOf("downloads"))
            .getOrNull()?.downloadSize ?: 0L
    }

    return productId to size
}
