/*
 * Deletes the given slots for one game from StoreArtworkCache, using the store and game id in the
 * cache id. It switches no dispatcher itself, so the refresh calls it on IO.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.stores.common.StoreArtworkCache

fun deleteLibraryCarouselOverriddenSlots(
    context: Context,
    cacheId: UnifiedActivity.ArtworkCacheId,
    overriddenSlots: Set<String>,
): Boolean =
    StoreArtworkCache.deleteSlots(
        context = context,
        store = cacheId.store,
        gameId = cacheId.gameId,
        slots = overriddenSlots,
    )
