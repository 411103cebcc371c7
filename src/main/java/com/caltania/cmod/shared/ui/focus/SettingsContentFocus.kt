package com.caltania.cmod.shared.ui.focus

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.caltania.cmod.feature.settings.SettingsFocusZone
import com.caltania.cmod.feature.settings.SettingsNavBridge
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

// Shared controller-navigation plumbing for Settings content panes. The content panel registers its focusables into a [PaneNavRegistry];
// leaving the content pane's left edge hands focus back to the sidebar.

/**
 * Subscribe to the host's content-navigation signal and return the [PaneNavRegistry] the content panel registers into. The registry is only
 * marked controller-active while the controller drives the content pane.
 */
@Composable
fun rememberSettingsContentNav(bridge: SettingsNavBridge?): PaneNavRegistry {
    val nav = remember(bridge) { PaneNavRegistry(bridge?.contentNavSignal ?: -1) }
    // Re-evaluated on every recomposition; false without a bridge or whenever the zone is not
    // CONTENT.
    nav.controllerActive = (bridge?.contentControllerActive ?: false) && bridge?.zone == SettingsFocusZone.CONTENT
    // Remembered per bridge so the handler is not rebuilt on recomposition.
    nav.onEdgeLeft = remember(bridge) {
        {
            // Leaving the content pane's left edge returns focus to the sidebar.
            bridge?.zone = SettingsFocusZone.SIDEBAR
        }
    }
    // Relaunches each time the signal value changes, so every new signal is processed once; it
    // also runs once on first composition.
    LaunchedEffect(nav, bridge?.contentNavSignal) {
        nav.processNav(bridge?.contentNavSignal ?: 0, bridge?.contentNavDir ?: 0)
    }
    return nav
}

/**
 * Marks the content pane's root container; currently returns the modifier unchanged.
 */
fun Modifier.settingsContentRoot(bridge: SettingsNavBridge?): Modifier {
    return this
}
