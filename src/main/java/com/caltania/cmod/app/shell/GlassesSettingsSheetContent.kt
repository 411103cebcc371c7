package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.runtime.display.GlassesManager
import com.caltania.cmod.shared.ui.nav.DialogPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

/**
 * settingsState stays a State and is never read here, so changes to it recompose the inner surface
 * rather than this wrapper.
 */
@Composable fun GlassesSettingsSheetContent(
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
    DialogPaneNav(registry = registry, onDismiss = onDismiss)
    // The sheet takes 82% of the offered width, for example 656dp of 800dp, and draws no shadow.
    Surface(
        modifier = Modifier.fillMaxWidth(0.82f),
        shape = RoundedCornerShape(24.dp),
        color = SurfaceDark,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        GlassesSettingsSheetSurfaceContent(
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
