/*
 * Sorts the merged installed apps on the IO dispatcher and publishes the result to installedApps.
 * An empty merged list skips the IO work and clears installedApps at once.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sortLibraryCarouselInstalledApps(
    mergedInstalledApps: MutableState<List<SteamApp>>,
    installedApps: MutableState<List<SteamApp>>,
    context: Context,
) {
    if (mergedInstalledApps.value.isEmpty()) {
        installedApps.value = emptyList()
        return
    }
    val sorted = withContext(Dispatchers.IO) {
        libraryCarouselSortedApps(
            context = context,
            mergedInstalledApps = mergedInstalledApps,
        )
    }
    // This write runs back on the caller's dispatcher after withContext returns, not on IO.
    installedApps.value = sorted
}
