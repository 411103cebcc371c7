/*
 * Builds the hub screen as a modal navigation drawer. The side panel gets the settings-related
 * state: store visibility, content filters, persona, and the layout and immersive flags. The body
 * hands every remaining value to UnifiedHubBoxContent, which is constructed and invoked at once.
 * The class keeps no state of its own, because all mutable values are Compose state owned by the
 * caller, so a write from the panel or the body recomposes both. Because it implements a
 * composable function type, an instance can be passed wherever a composable lambda is expected.
 * The same DrawerState drives the drawer and is handed to both panel and body, so either can open
 * or close it.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.data.SteamFriend
import kotlinx.coroutines.CoroutineScope

/** Composable body hosting the hub's ModalNavigationDrawer with its drawer panel and main content. */
internal class UnifiedHubDrawerContent(
    private val drawerState: DrawerState,
    private val activity: UnifiedActivity,
    private val context: Context,
    private val scope: CoroutineScope,
    private val storeVisible: SnapshotStateMap<String, Boolean>,
    private val contentFilters: SnapshotStateMap<String, Boolean>,
    private val persona: State<SteamFriend?>,
    private val libraryLayoutMode: MutableState<LibraryLayoutMode>,
    private val immersiveMode: MutableState<Boolean>,
    private val immersiveBlur: MutableState<Boolean>,
    private val horizontalNavigationInsets: WindowInsets,
    private val tabs: List<UnifiedActivity.TabDef>,
    private val selectedIdx: MutableIntState,
    private val localLibraryRefreshKey: MutableIntState,
    private val isControllerConnected: Boolean,
    private val isPS: Boolean,
    private val isLibraryTab: Boolean,
    private val rightDrawerState: DrawerState,
    private val gogApps: State<List<GOGGame>>,
    private val steamApps: State<List<SteamApp>>,
    private val epicApps: State<List<EpicGame>>,
    private val searchQueryTfv: MutableState<TextFieldValue>,
    private val globalSettingsGogGame: MutableState<GOGGame?>,
    private val globalSettingsApp: MutableState<SteamApp?>,
    private val filteredSteamApps: List<SteamApp>,
    private val libraryRefreshKey: Int,
    private val shortcutRefreshKey: Int,
    private val playtimeRefreshKey: Int,
    private val searchQuery: String,
    private val isLoggedIn: State<Boolean>,
    private val iconRefreshKey: MutableIntState,
    private val epicLoginLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val gogLoginLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val selectedDownloadId: MutableState<String?>,
    private val isEpicLoggedIn: State<Boolean>,
    private val isGogLoggedIn: State<Boolean>,
    private val showAddCustomGame: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Gestures follow isOpen, so a swipe can close an open drawer, but a closed one cannot be
        // swiped open. It has to be opened in code, such as through openLeftDrawer. The
        // half-transparent black scrim dims the body while the drawer shows.
        ModalNavigationDrawer(
            drawerState = drawerState,
            gesturesEnabled = drawerState.isOpen,
            scrimColor = Color.Black.copy(alpha = 0.5f),
            drawerContent = {
                DrawerPanelContent(
                    activity = activity,
                    drawerState = drawerState,
                    context = context,
                    scope = scope,
                    storeVisible = storeVisible,
                    contentFilters = contentFilters,
                    persona = persona,
                    libraryLayoutMode = libraryLayoutMode,
                    immersiveMode = immersiveMode,
                    immersiveBlur = immersiveBlur,
                )
            },
        ) {
            // A new UnifiedHubBoxContent is built on each recomposition of this body and called
            // immediately. Plain values such as filteredSteamApps, searchQuery and the three
            // refresh-key Ints are copies fixed when this object was constructed. The State and
            // MutableState arguments are passed as holders, so the box reads current values and
            // can write back to selectedIdx, showAddCustomGame or the settings targets.
            UnifiedHubBoxContent(
                horizontalNavigationInsets = horizontalNavigationInsets,
                tabs = tabs,
                activity = activity,
                context = context,
                selectedIdx = selectedIdx,
                immersiveMode = immersiveMode,
                immersiveBlur = immersiveBlur,
                localLibraryRefreshKey = localLibraryRefreshKey,
                scope = scope,
                isControllerConnected = isControllerConnected,
                isPS = isPS,
                isLibraryTab = isLibraryTab,
                drawerState = drawerState,
                rightDrawerState = rightDrawerState,
                gogApps = gogApps,
                steamApps = steamApps,
                epicApps = epicApps,
                persona = persona,
                searchQueryTfv = searchQueryTfv,
                globalSettingsGogGame = globalSettingsGogGame,
                globalSettingsApp = globalSettingsApp,
                filteredSteamApps = filteredSteamApps,
                libraryRefreshKey = libraryRefreshKey,
                shortcutRefreshKey = shortcutRefreshKey,
                playtimeRefreshKey = playtimeRefreshKey,
                searchQuery = searchQuery,
                isLoggedIn = isLoggedIn,
                libraryLayoutMode = libraryLayoutMode,
                iconRefreshKey = iconRefreshKey,
                epicLoginLauncher = epicLoginLauncher,
                gogLoginLauncher = gogLoginLauncher,
                selectedDownloadId = selectedDownloadId,
                isEpicLoggedIn = isEpicLoggedIn,
                isGogLoggedIn = isGogLoggedIn,
                showAddCustomGame = showAddCustomGame,
            )()
        }
    }
}
