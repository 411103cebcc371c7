/*
 * Runs loadInstalledLibrary on the IO dispatcher, passing it the three store lists, the context,
 * the activity and every state holder given to the constructor. The class holds no logic of its
 * own. Results reach the caller only through those MutableState objects, such as the installed and
 * stable lists, the pseudo-id maps, the loaded flag, the processed scan token and the pull-refresh
 * flag.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import androidx.compose.runtime.MutableState

import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the Library carousel's library rescan on the IO dispatcher.
 */
internal class LibraryCarouselRescanLambda(
    private val steamApps: List<SteamApp>,
    private val epicApps: List<EpicGame>,
    private val gogApps: List<GOGGame>,
    private val context: Context,
    private val activity: UnifiedActivity,
    private val customAppsState: MutableState<List<SteamApp>>,
    private val scanInputToken: Any,
    private val gogByPseudoIdState: MutableState<Map<Int, GOGGame>>,
    private val epicByPseudoIdState: MutableState<Map<Int, EpicGame>>,
    private val mergedInstalledAppsState: MutableState<List<SteamApp>>,
    private val installedAppsState: MutableState<List<SteamApp>>,
    private val stableInstalledAppsState: MutableState<List<SteamApp>>,
    private val stableGogByPseudoIdState: MutableState<Map<Int, GOGGame>>,
    private val stableEpicByPseudoIdState: MutableState<Map<Int, EpicGame>>,
    private val libraryLoadedState: MutableState<Boolean>,
    private val processedScanTokenState: MutableState<Any?>,
    private val pullRefreshingState: MutableState<Boolean>,
) {
    suspend fun invoke() {
        // withContext suspends the caller until loading finishes, so code after invoke sees the
        // completed state writes.
        withContext(Dispatchers.IO) {
            // Arguments are passed by position, so any change must keep them in the order of
            // loadInstalledLibrary's parameters.
            loadInstalledLibrary(
                steamApps, epicApps, gogApps, context, activity,
                customAppsState, scanInputToken, gogByPseudoIdState, epicByPseudoIdState,
                mergedInstalledAppsState, installedAppsState, stableInstalledAppsState,
                stableGogByPseudoIdState, stableEpicByPseudoIdState, libraryLoadedState,
                processedScanTokenState, pullRefreshingState,
            )
        }
    }
}
