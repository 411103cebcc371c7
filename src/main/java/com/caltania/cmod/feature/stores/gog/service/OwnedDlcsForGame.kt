/*
 * Builds the sorted list of info for every owned DLC found in a game's manifest. First it works
 * out per-product manifest sizes for the selected build and language, then it fetches each DLC's
 * info concurrently in the caller's scope and returns the results sorted by title.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.gog.api.GOGBuild
import com.caltania.cmod.feature.stores.gog.api.GOGManifestMeta
import com.caltania.cmod.feature.stores.gog.data.GOGDlcInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun GOGManager.ownedDlcsForGame(
    scope: CoroutineScope,
    manifest: GOGManifestMeta,
    selectedBuild: GOGBuild?,
    language: String,
    ownedProductIds: Set<String>,
    installedDlcIds: Set<String>,
): List<GOGDlcInfo> {
    // Only DLC products the user owns are kept, and this id set limits the products the size
    // calculation covers.
    val ownedDlcProductIds = gogContentManifestParser.findDLCProducts(manifest)
        .filter { it.productId in ownedProductIds }
        .map { it.productId }
        .toSet()
    val manifestSizesByProduct = calculateManifestSizesByProduct(
        selectedBuild,
        manifest,
        language,
        ownedDlcProductIds,
        ownedProductIds,
    )

    return gogContentManifestParser.findDLCProducts(manifest)
        .filter { it.productId in ownedProductIds }
        .map { dlcProduct ->
            scope.async {
                // Each fetch starts as its own coroutine in the given scope, so all requests run
                // at once before any is awaited.
                fetchDlcInfo(
                    downloadSizeByProduct = manifestSizesByProduct,
                    dlcProduct = dlcProduct,
                    businessManager = this@ownedDlcsForGame,
                    installedDlcIds = installedDlcIds,
                )
            }
        }
        // Awaited one by one, in product order.
        .map { it.await() }
        .sortedBy { it.title }
}
