package com.caltania.cmod.app.shell

import android.content.Intent
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.caltania.cmod.feature.settings.SettingsFocusZone
import com.caltania.cmod.feature.settings.SettingsHost
import com.caltania.cmod.feature.settings.SettingsNavBridge
import com.caltania.cmod.feature.settings.SettingsNavItem
import com.caltania.cmod.feature.setup.SetupWizardActivity
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

/** The navigation route of the settings destination. */
internal const val SETTINGS_ROUTE = "settings"

/**
 * A request to open the settings on [item]: [profileId] is the input-controls profile to select,
 * [editContainerId] (when above 0) a container whose settings open on the Containers page, and
 * [returnToGameOnBack] leaves this activity, back to the game, when the settings close.
 */
data class SettingsNavigationRequest(
    val item: SettingsNavItem,
    val profileId: Int = 0,
    val editContainerId: Int = 0,
    val returnToGameOnBack: Boolean = false,
)

/** Shows the settings on [item]; a request made before the navigation host is up waits in [UnifiedActivity.pendingNavigation]. */
fun UnifiedActivity.navigateToSettings(
    item: SettingsNavItem,
    profileId: Int = 0,
    editContainerId: Int = 0,
    returnToGameOnBack: Boolean = false,
) {
    val request = SettingsNavigationRequest(item, profileId, editContainerId, returnToGameOnBack)
    val controller = navController
    if (controller == null) {
        pendingNavigation = request
        return
    }
    settingsRequest = request
    controller.navigate(SETTINGS_ROUTE) { launchSingleTop = true }
}

/**
 * Opens the settings an intent asks for through its extras (the setup wizard's: the page's
 * [SettingsNavItem] name, and a container to edit). The extras are taken once, so a later call does
 * not open the settings again.
 */
fun UnifiedActivity.handleSettingsIntent(intent: Intent?) {
    val name = intent?.getStringExtra(SetupWizardActivity.EXTRA_SETTINGS_ITEM) ?: return
    val item = SettingsNavItem.entries.firstOrNull { it.name == name } ?: return
    val editContainerId = intent.getIntExtra(SetupWizardActivity.EXTRA_EDIT_CONTAINER_ID, 0)
    intent.removeExtra(SetupWizardActivity.EXTRA_SETTINGS_ITEM)
    intent.removeExtra(SetupWizardActivity.EXTRA_EDIT_CONTAINER_ID)
    navigateToSettings(item, editContainerId = editContainerId)
}

/**
 * A controller key over the settings: in the sidebar up and down change the page, right or A move into
 * the page and B leaves the settings; in the page each key is a navigation signal of the bridge, and B
 * returns to the sidebar. False for keys the settings do not take.
 */
internal fun UnifiedActivity.handleSettingsKey(bridge: SettingsNavBridge, keyCode: Int): Boolean {
    val dir = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> PaneNavRegistry.UP
        KeyEvent.KEYCODE_DPAD_DOWN -> PaneNavRegistry.DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> PaneNavRegistry.LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> PaneNavRegistry.RIGHT
        KeyEvent.KEYCODE_BUTTON_A -> PaneNavRegistry.ACTIVATE
        KeyEvent.KEYCODE_BUTTON_X -> PaneNavRegistry.SECONDARY
        KeyEvent.KEYCODE_BUTTON_B -> -1
        else -> return false
    }
    if (bridge.zone == SettingsFocusZone.CONTENT) {
        if (dir < 0) {
            bridge.zone = SettingsFocusZone.SIDEBAR
        } else {
            bridge.contentControllerActive = true
            bridge.contentNavDir = dir
            bridge.contentNavSignal++
        }
        return true
    }
    val items = SettingsNavItem.entries
    val index = items.indexOf(bridge.selectedItem)
    when (dir) {
        -1 -> closeSettings()
        PaneNavRegistry.UP -> bridge.onSelectItem?.invoke(items[(index - 1).coerceAtLeast(0)])
        PaneNavRegistry.DOWN -> bridge.onSelectItem?.invoke(items[(index + 1).coerceAtMost(items.lastIndex)])
        PaneNavRegistry.RIGHT, PaneNavRegistry.ACTIVATE -> {
            bridge.zone = SettingsFocusZone.CONTENT
            bridge.contentControllerActive = true
        }
    }
    return true
}

/** Leaves the settings, once: back to the hub, or out of this activity when the request returns to the game. */
fun UnifiedActivity.closeSettings() {
    if (isPoppingSettings) return
    isPoppingSettings = true
    if (settingsRequest?.returnToGameOnBack == true) finish() else navController?.popBackStack()
}

/** The settings destination: [SettingsHost] on the request's page, with a bridge the settings pages reach through this activity. */
@Composable
internal fun UnifiedActivity.SettingsDestination() {
    val request = settingsRequest ?: return
    val bridge = remember(request) {
        SettingsNavBridge().also {
            it.editContainerId = request.editContainerId
            settingsNavBridge = it
        }
    }
    DisposableEffect(bridge) { onDispose { if (settingsNavBridge === bridge) settingsNavBridge = null } }
    BackHandler { closeSettings() }
    // A new request rebuilds the host on its page.
    key(request) {
        SettingsHost(bridge, request.item, request.profileId, chasingBordersPaused.value) { closeSettings() }
    }
}
