package com.caltania.cmod.feature.sync.google

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.caltania.cmod.feature.settings.SettingsNavBridge
import com.caltania.cmod.shared.ui.focus.rememberSettingsContentNav
import com.caltania.cmod.shared.ui.focus.settingsContentRoot

/** The Google settings page inside the settings pane, driven by the settings controller bridge. */
@Composable
fun GoogleScreen(bridge: SettingsNavBridge?) {
    GoogleScreenContent(rememberSettingsContentNav(bridge), Modifier.settingsContentRoot(bridge))
}
