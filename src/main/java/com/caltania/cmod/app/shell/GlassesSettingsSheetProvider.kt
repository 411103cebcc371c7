package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import com.caltania.cmod.runtime.display.GlassesManager
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

@Composable fun GlassesSettingsSheet(
    registry: PaneNavRegistry,
    onDismiss: () -> Unit,
    gm: GlassesManager,
    activity: UnifiedActivity,
    settingsState: State<GlassesManager.Settings?>,
    brightness: Int,
    brightnessMax: Int,
    volume: Int,
    volumeMax: Int,
) {
    // The registry is provided before the sheet content runs, so DialogPaneNav and everything
    // inside see the same registry through LocalPaneNav.
    CompositionLocalProvider(LocalPaneNav provides registry) {
        GlassesSettingsSheetContent(
            registry = registry,
            onDismiss = onDismiss,
            gm = gm,
            activity = activity,
            settingsState = settingsState,
            brightness = brightness,
            brightnessMax = brightnessMax,
            volume = volume,
            volumeMax = volumeMax,
        )
    }
}
