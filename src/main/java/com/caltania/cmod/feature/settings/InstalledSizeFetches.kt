/*
 * Measures every given installation directory's folder size concurrently on the I/O dispatcher,
 * waits for all results, then stores them in the size cache, clears their in-flight marks and
 * republishes state.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.shared.io.StorageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Fans out installed-size probes to the I/O dispatcher and applies each result to the cache.
 */
internal suspend fun ContentsFragment.fetchInstalledSizes(installDirsToFetch: List<String>) {
    val results = coroutineScope {
        installDirsToFetch
            .map { installationDir ->
                async(Dispatchers.IO) { installationDir to StorageUtils.getFolderSize(installationDir) }
            }
            .awaitAll()
    }
    // If the fragment is detached or has no view after the wait, all results are discarded and
    // their in-flight marks stay set.
    if (!isAdded || view == null) return

    results.forEach { (installationDir, sizeBytes) ->
        installedSizeCache[installationDir] = sizeBytes
        installedSizeFetchesInFlight.remove(installationDir)
    }
    publishState()
}
