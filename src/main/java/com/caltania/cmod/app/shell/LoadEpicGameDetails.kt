/*
 * Loads size data for an Epic game and its DLCs and publishes it through Compose MutableState
 * holders. For an installed game only the DLC list is sized. Otherwise the game's own manifest
 * sizes are fetched first, then the DLCs. The fetches run on the IO dispatcher, and the state is
 * written only after withContext returns.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.EpicManager
import com.caltania.cmod.feature.stores.epic.service.EpicService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

private suspend fun loadEpicGameDetails(
    context: Context,
    app: EpicGame,
    installed: Boolean,
    manifestSizes: MutableState<EpicManager.ManifestSizes?>,
    dlcApps: MutableState<List<EpicGame>>,
    isLoading: MutableState<Boolean>,
) {
    if (installed) {
        val sizedDlcs =
            withContext(Dispatchers.IO) {
                // Each async starts its DLC's size lookup concurrently within withContext's scope,
                // and awaitAll returns the results in the list's original order.
                EpicService.getDLCForGameSuspend(app.id)
                    .map { dlc -> async { dlc.withSizesIfMissing(context) } }
                    .awaitAll()
            }
        dlcApps.value = sizedDlcs
        isLoading.value = false
        // Returning early leaves manifestSizes at whatever value it already held.
        return
    }

    val (sizes, sizedDlcs) =
        withContext(Dispatchers.IO) {
            val sizes = EpicService.fetchManifestSizes(context, app.id)
            val dlcs = EpicService.getDLCForGameSuspend(app.id)
                .map { dlc -> async { dlc.withSizesIfMissing(context) } }
                .awaitAll()
            sizes to dlcs
        }
    manifestSizes.value = sizes
    dlcApps.value = sizedDlcs
    isLoading.value = false
}

// Fetches the manifest sizes only when the DLC has neither a download nor an install size yet.
private suspend fun EpicGame.withSizesIfMissing(context: Context): EpicGame {
    if (downloadSize <= 0L && installSize <= 0L) {
        val dlcSizes = EpicService.fetchManifestSizes(context, id)
        return copy(installSize = dlcSizes.installSize, downloadSize = dlcSizes.downloadSize)
    }
    return this
}
