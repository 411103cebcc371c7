package com.caltania.cmod.feature.settings

import com.caltania.cmod.runtime.content.Downloader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Fans out remote-size probes to the I/O dispatcher and applies each result to the cache.
 */
internal suspend fun ContentsFragment.fetchRemoteSizes(urlsToFetch: List<String>) {
    // Probes run concurrently; a failing one cancels the rest, and the exception propagates before
    // any caching.
    val results = coroutineScope {
        urlsToFetch
            .map { url -> async(Dispatchers.IO) { url to Downloader.fetchContentLength(url) } }
            .awaitAll()
    }
    // Results arriving after detachment or view destruction are discarded.
    if (!isAdded || view == null) return

    results.forEach { (url, sizeBytes) ->
        remoteSizeCache[url] = sizeBytes
        remoteSizeFetchesInFlight.remove(url)
    }
    publishState()
}
