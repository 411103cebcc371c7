/*
 * Builds the hub screen as a Material 3 modal navigation drawer controlled by rightDrawerState.
 * The drawer panel shows UnifiedHubLayoutContent with the persona, friends, chat friend and
 * installed-friend-game state. The main area shows UnifiedHubDrawerContent, which gets the rest of
 * the hoisted state, including a second drawer state and the same rightDrawerState. Every state
 * holder, launcher and refresh key comes from the caller and is passed straight through, so
 * children write back into the caller's MutableState and MutableIntState objects.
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection

import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.data.SteamFriend
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own, so a new argument must be threaded through here in the same position
 * the callee expects. Only the panel receives chatFriend, friends and installedFriendGameIds. Only
 * the main area receives drawerState, tabs, the store game lists and the login launchers.
 */
@Composable
internal fun UnifiedHubContent(rightDrawerState: DrawerState, scope: CoroutineScope, context: Context, activity: UnifiedActivity, persona: State<SteamFriend?>, friends: State<List<SteamFriendEntry>>, installedFriendGameIds: MutableState<Set<Int>>, chatServiceEnabled: State<Boolean>, chatFriend: MutableState<SteamFriendEntry?>, drawerState: DrawerState, storeVisible: SnapshotStateMap<String, Boolean>, contentFilters: SnapshotStateMap<String, Boolean>, libraryLayoutMode: MutableState<LibraryLayoutMode>, immersiveMode: MutableState<Boolean>, immersiveBlur: MutableState<Boolean>, horizontalNavigationInsets: WindowInsets, tabs: List<UnifiedActivity.TabDef>, selectedIdx: MutableIntState, localLibraryRefreshKey: MutableIntState, isControllerConnected: Boolean, isPS: Boolean, isLibraryTab: Boolean, gogApps: State<List<GOGGame>>, steamApps: State<List<SteamApp>>, epicApps: State<List<EpicGame>>, searchQueryTfv: MutableState<TextFieldValue>, globalSettingsGogGame: MutableState<GOGGame?>, globalSettingsApp: MutableState<SteamApp?>, filteredSteamApps: List<SteamApp>, libraryRefreshKey: Int, shortcutRefreshKey: Int, playtimeRefreshKey: Int, searchQuery: String, isLoggedIn: State<Boolean>, iconRefreshKey: MutableIntState, epicLoginLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, gogLoginLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, selectedDownloadId: MutableState<String?>, isEpicLoggedIn: State<Boolean>, isGogLoggedIn: State<Boolean>, showAddCustomGame: MutableState<Boolean>) {
    // Only an alias for scope, so the drawer panel and the main content launch their coroutines in
    // the same CoroutineScope.
    val gestureScope = scope
    // Gestures are enabled only while rightDrawerState is open, so a closed drawer cannot be
    // swiped open and has to be opened by calling open() on its state. An open drawer can still be
    // swiped or scrim-tapped shut. Because isOpen is read during composition, this flag follows
    // the drawer whenever its state changes. The scrim is black at 50% alpha.
    // UnifiedHubDrawerContent returns a composable lambda, which the trailing () invokes inside
    // the left-to-right provider.
    ModalNavigationDrawer(
        drawerContent = { UnifiedHubLayoutContent(rightDrawerState, gestureScope, context, activity, persona, friends, installedFriendGameIds, chatServiceEnabled, chatFriend) },
        drawerState = rightDrawerState,
        gesturesEnabled = rightDrawerState.isOpen,
        scrimColor = Color.Black.copy(alpha = 0.5f),
        content = {
            // The hub content is always laid out left-to-right, regardless of locale.
            CompositionLocalProvider(value = LocalLayoutDirection provides LayoutDirection.Ltr, content = { UnifiedHubDrawerContent(drawerState, activity, context, scope, storeVisible, contentFilters, persona, libraryLayoutMode, immersiveMode, immersiveBlur, horizontalNavigationInsets, tabs, selectedIdx, localLibraryRefreshKey, isControllerConnected, isPS, isLibraryTab, rightDrawerState, gogApps, steamApps, epicApps, searchQueryTfv, globalSettingsGogGame, globalSettingsApp, filteredSteamApps, libraryRefreshKey, shortcutRefreshKey, playtimeRefreshKey, searchQuery, isLoggedIn, iconRefreshKey, epicLoginLauncher, gogLoginLauncher, selectedDownloadId, isEpicLoggedIn, isGogLoggedIn, showAddCustomGame)() })
        }
    )
}
