/*
 * Maps each gamepad key event from a flow onto hub navigation: switching tabs, toggling drawers,
 * layered back handling, and launching or configuring the game selected in the library. The
 * current tab key gates most buttons. The selection is read from fields on the host activity.
 * Results are written into Compose state holders shared with the hub UI, which reacts on its next
 * recomposition. Drawer open and close calls suspend until the drawer settles, so the next key
 * event is handled only after that.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.view.KeyEvent

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.caltania.cmod.feature.settings.SettingsNavItem
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.runtime.container.ContainerManager

import kotlinx.coroutines.flow.FlowCollector

/**
 * host and activity are both the activity. host is used for selection fields, launching and
 * navigation, while the nullable activity is used only for the search and hero signals.
 */
internal class UnifiedHubKeyCollector(
    private val tabs: List<UnifiedActivity.TabDef>,
    private val host: UnifiedActivity,
    private val drawerState: DrawerState,
    private val activity: UnifiedActivity?,
    private val rightDrawerState: DrawerState,
    private val context: Context,
    private val selectedIdxState: MutableIntState,
    private val showAddCustomGameState: MutableState<Boolean>,
    private val chatFriendState: MutableState<SteamFriendEntry?>,
    private val globalSettingsAppState: MutableState<SteamApp?>,
    private val globalSettingsGogGameState: MutableState<GOGGame?>,
    private val showExitDialogState: MutableState<Boolean>,
    private val gogAppsState: State<List<GOGGame>>,
    private val steamAppsState: State<List<SteamApp>>,
    private val epicAppsState: State<List<EpicGame>>,
) : FlowCollector<KeyEvent> {
    override suspend fun emit(keyEvent: KeyEvent) {
        // Falls back to "library" when the index is outside tabs, for example index 5 with three
        // tabs, so the library buttons still respond.
        val currentKey = tabs.getOrNull(selectedIdxState.intValue)?.key ?: "library"

        when (keyEvent.keyCode) {
            // Wraps forward: with four tabs, index 3 becomes (3 + 1) % 4 = 0.
            KeyEvent.KEYCODE_BUTTON_R1 -> {
                // R1: Next tab
                selectedIdxState.intValue = (selectedIdxState.intValue + 1) % tabs.size
            }
            // Select toggles the left drawer on every tab except downloads.
            KeyEvent.KEYCODE_BUTTON_SELECT -> {
                if (currentKey != "downloads") {
                    if (drawerState.isOpen) {
                        drawerState.close()
                    } else {
                        drawerState.open()
                    }
                }
            }
            // Wraps backward: index 0 becomes tabs.size - 1, which is 3 with four tabs, and any
            // other index drops by one.
            KeyEvent.KEYCODE_BUTTON_L1 -> {
                // L1: Previous tab
                selectedIdxState.intValue = (if (selectedIdxState.intValue > 0) {
                    selectedIdxState.intValue
                } else {
                    tabs.size
                }) - 1
            }
            KeyEvent.KEYCODE_BUTTON_THUMBL -> {
                // Left stick click: Open search (Library)
                if (currentKey == "library") {
                    // Nothing is signalled when activity is null.
                    activity?.openSearchSignal?.tryEmit(Unit)
                }
            }
            KeyEvent.KEYCODE_BUTTON_THUMBR -> {
                // Right stick click: Add custom game (Library)
                if (currentKey == "library") {
                    showAddCustomGameState.value = true
                }
            }
            // Works on every tab, unlike most other buttons.
            KeyEvent.KEYCODE_BUTTON_START -> {
                // Start: Navigate to Store settings
                host.navigateToSettings(SettingsNavItem.STORES)
            }
            // Each press removes exactly one layer, checked top to bottom. The exit dialog appears
            // only when no chat, drawer, settings or add-game overlay is showing.
            KeyEvent.KEYCODE_BUTTON_B -> {
                // BUTTON_B Back navigation: Layered system for Hub
                when {
                    // Layer 1: Close Chat Modal
                    chatFriendState.value != null -> {
                        chatFriendState.value = null
                    }
                    // Layer 2: Close Right Drawer
                    rightDrawerState.isOpen -> {
                        rightDrawerState.close()
                    }
                    // Layer 3: Close Left Drawer
                    drawerState.isOpen -> {
                        drawerState.close()
                    }
                    // Layer 4: Close Settings (Steam)
                    globalSettingsAppState.value != null -> {
                        globalSettingsAppState.value = null
                    }
                    // Layer 5: Close Settings (GOG)
                    globalSettingsGogGameState.value != null -> {
                        globalSettingsGogGameState.value = null
                    }
                    // Layer 6: Close Add Custom Game modal
                    showAddCustomGameState.value -> {
                        showAddCustomGameState.value = false
                    }
                    // Layer 7: Default - Exit confirmation
                    else -> {
                        showExitDialogState.value = true
                    }
                }
            }
            // On the library tab with a selection, this launches the game. On store tabs, it
            // forwards the focused index to the store's click callback. On downloads, or in the
            // library with nothing selected, it does nothing.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A -> {
                // A: Select / Launch
                if (currentKey == "library" && (host.selectedSteamAppId != 0 || host.selectedGogGameId.isNotEmpty())) {
                    val isCustom = host.selectedSteamAppId < 0
                    // Ids at or above 2000000000 mark Epic games: 2000000042 yields Epic id 42,
                    // and smaller ids yield 0, meaning not Epic.
                    val epicAppId = if (host.selectedSteamAppId >= 2000000000) host.selectedSteamAppId - 2000000000 else 0
                    // A new ContainerManager is built on each press and handed to whichever launch
                    // branch runs.
                    val cm = ContainerManager(context)
                    // Custom is checked before the GOG source: only custom games have negative ids (a
                    // GOG game's pseudo id is positive, see gogPseudoId).
                    if (isCustom) {
                        host.launchCustomGame(context, cm, host.selectedSteamAppName)
                    } else if (host.selectedLibrarySource == "GOG") {
                        // A GOG id missing from the current GOG list launches nothing.
                        val gg = gogAppsState.value.find { it.id == host.selectedGogGameId }
                        if (gg != null) host.launchGogGame(context, cm, gg)
                    } else if (epicAppId > 0) {
                        val eg = epicAppsState.value.find { it.id == epicAppId }
                        // Epic games launch through the Steam path, using a SteamApp built from
                        // the selection plus the Epic install path. An Epic game that is unknown
                        // or not installed launches nothing.
                        if (eg != null && eg.isInstalled) {
                            host.launchSteamGame(context, cm, SteamApp(id = host.selectedSteamAppId, name = host.selectedSteamAppName, installPath = eg.installPath))
                        }
                    } else {
                        // Plain Steam ids launch only if found in the current Steam list.
                        steamAppsState.value.find { it.id == host.selectedSteamAppId }
                            ?.let { host.launchSteamGame(context, cm, it) }
                    }
                    return
                } else if (currentKey != "library" && currentKey != "downloads") {
                    // Forward A to the focused store item
                    host.storeItemClickCallback?.invoke(host.storeFocusIndex.value)
                }
            }
            KeyEvent.KEYCODE_BUTTON_Y -> {
                // Y: Open settings for the selected game
                if (currentKey == "library" && (host.selectedSteamAppId != 0 || host.selectedGogGameId.isNotEmpty())) {
                    if (host.selectedLibrarySource == "GOG") {
                        // If the GOG game is not found, this stores null, so the settings stay
                        // closed.
                        val gg = gogAppsState.value.find { it.id == host.selectedGogGameId }
                        globalSettingsGogGameState.value = gg
                    } else {
                        val isCustom = host.selectedSteamAppId < 0
                        val epicAppId = if (host.selectedSteamAppId >= 2000000000) host.selectedSteamAppId - 2000000000 else 0
                        // A matching library entry wins. Otherwise a placeholder is built for
                        // custom or Epic ids, and any other id yields null, so the settings stay
                        // closed.
                        val app = steamAppsState.value.find { it.id == host.selectedSteamAppId } ?: if (isCustom) {
                            SteamApp(id = host.selectedSteamAppId, name = host.selectedSteamAppName, developer = "Custom")
                        } else if (epicAppId > 0) {
                            val eg = epicAppsState.value.find { it.id == epicAppId }
                            // Developer and install path come from the Epic list, falling back to
                            // "Epic Games" and an empty path when the game is not found.
                            SteamApp(id = host.selectedSteamAppId, name = host.selectedSteamAppName, developer = eg?.developer ?: "Epic Games", installPath = eg?.installPath ?: "")
                        } else null
                        globalSettingsAppState.value = app
                    }
                }
            }
            KeyEvent.KEYCODE_BUTTON_X -> {
                // X: Open hero view
                if (currentKey == "library" && (host.selectedSteamAppId != 0 || host.selectedGogGameId.isNotEmpty())) {
                    // Asks the library to open the hero view for its focused item. Nothing happens
                    // when activity is null.
                    activity?.openHeroForFocusedSignal?.tryEmit(Unit)
                }
            }
        }
    }
}
