/*
 * Renders one store tab's body for a given tab key by picking the Steam, Epic, GOG or downloads
 * screen on the activity. It feeds that screen snapshot values read from the held State objects.
 * Each store screen uses the four-column grid layout and the shared search query. The Epic and GOG
 * screens get a callback that starts their OAuth activity through the supplied result launcher.
 * The downloads screen writes the chosen download id back into the shared MutableState.
 */
package com.caltania.cmod.app.shell

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.ui.auth.EpicOAuthActivity
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.ui.auth.GOGOAuthActivity
import com.caltania.cmod.feature.stores.steam.data.SteamApp

/**
 * Animated-content body lambda for the AnimatedContent block switching between the store tab
 * branches ("downloads", "steam", "epic", "gog"). Any other key renders nothing.
 */
internal class AnimatedStoreContent(
    private val activity: UnifiedActivity,
    private val key: String,
    private val filteredSteamApps: List<SteamApp>,
    private val searchQuery: String,
    private val epicLoginLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val gogLoginLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val selectedDownloadId: MutableState<String?>,
    private val isLoggedIn: State<Boolean>,
    private val isEpicLoggedIn: State<Boolean>,
    private val epicApps: State<List<EpicGame>>,
    private val isGogLoggedIn: State<Boolean>,
    private val gogApps: State<List<GOGGame>>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, key: String) {
        // The when branches on the invoke parameter, but the downloads flag compares the
        // constructor's key, so the two can differ when AnimatedContent draws a branch for a key
        // other than the class-level one. Each State is read with .value during composition, so a
        // change to it recomposes this body.
        when (key) {
            "steam" -> activity.SteamStoreTab(isLoggedIn.value, filteredSteamApps, searchQuery, LibraryLayoutMode.GRID_4)
            "epic" -> activity.EpicStoreTab(isEpicLoggedIn.value, epicApps.value, searchQuery, LibraryLayoutMode.GRID_4) {
                // The callback only launches the activity; the outcome arrives in the callback
                // registered with the launcher.
                epicLoginLauncher.launch(Intent(activity, EpicOAuthActivity::class.java))
            }
            "gog" -> activity.GOGStoreTab(isGogLoggedIn.value, gogApps.value, searchQuery, LibraryLayoutMode.GRID_4) {
                gogLoginLauncher.launch(Intent(activity, GOGOAuthActivity::class.java))
            }
            "downloads" -> activity.DownloadsTab(selectedDownloadId.value, this@AnimatedStoreContent.key == "downloads") { id ->
                selectedDownloadId.value = id
            }
        }
    }
}
