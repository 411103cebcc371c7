/*
 * Runs StoreArtworkCache.cacheAll on the IO dispatcher and returns its Boolean, which the artwork
 * refresh uses as its cachedAny flag.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.stores.common.StoreArtworkCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cacheLibraryCarouselRefs(
    context: Context,
    refs: List<StoreArtworkCache.ArtworkRef>,
): Boolean = withContext(Dispatchers.IO) {
    StoreArtworkCache.cacheAll(context, refs)
}
