package com.caltania.cmod.feature.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The pages of the settings screen, in sidebar order. */
enum class SettingsNavItem {
    CONTAINERS,
    INPUT_CONTROLS,
    COMPONENTS,
    DRIVERS,
    STORES,
    DEBUG,
    GOOGLE,
    PRESETS,
    OTHER,
}

/** Which half of the settings screen the controller drives. */
enum class SettingsFocusZone { SIDEBAR, CONTENT }

/** The navigation route of each settings page. */
object SettingsRoutes {
    fun fromNavItem(item: SettingsNavItem): String = "settings/" + item.name.lowercase()
}

/**
 * Shared between the settings host and the activity that feeds it controller keys: the host
 * publishes the page shown and takes page requests through [onSelectItem]; a content pane moves
 * its focus each time [contentNavSignal] changes, in the direction [contentNavDir].
 */
class SettingsNavBridge {
    var selectedItem by mutableStateOf(SettingsNavItem.CONTAINERS)
    var zone by mutableStateOf(SettingsFocusZone.SIDEBAR)
    var contentControllerActive by mutableStateOf(false)
    var contentNavSignal by mutableIntStateOf(0)
    var contentNavDir by mutableIntStateOf(0)
    var onSelectItem: ((SettingsNavItem) -> Unit)? = null
    /** A container whose settings the Containers page opens once (the setup wizard's request); 0 for none. */
    var editContainerId = 0
}
