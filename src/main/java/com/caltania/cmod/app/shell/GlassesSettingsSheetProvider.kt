/*
 * Opens the glasses settings sheet from a hub button. GlassesSettingsButton owns the manager and
 * the open flag, plus a PaneNavRegistry and the collected settings while the dialog is open, and
 * it passes them into a Dialog. GlassesSettingsSheet then provides the registry as LocalPaneNav
 * before drawing the sheet content.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caltania.cmod.runtime.display.GlassesManager
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

@Composable fun GlassesSettingsSheet(
    registry: PaneNavRegistry,
    onDismiss: () -> Unit,
    gm: GlassesManager,
    activity: UnifiedActivity,
    settingsState: State<GlassesManager.Settings>,
    brightness: Int,
    brightnessMax: Int,
    volume: Int,
    volumeMax: Int,
) {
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

/**
 * The hub's glasses button, shown while glasses are attached: it opens [GlassesSettingsSheet] in a
 * dialog over the hub, with the levels the manager holds at the time it opens.
 */
@Composable
internal fun UnifiedActivity.GlassesSettingsButton() {
    val context = LocalContext.current
    // The manager is remembered, so one instance serves every recomposition of the button.
    val gm = remember { GlassesManager(context) }
    val model = gm.modelName()
    // An empty model name means nothing is drawn at all, neither the spacer nor the icon.
    if (model.isEmpty()) return
    val open = remember { mutableStateOf(false) }
    Spacer(Modifier.width(12.dp))
    Icon(Eyeglasses2Icon, contentDescription = model, tint = TextPrimary, modifier = Modifier.size(28.dp).clickable { open.value = true })
    if (open.value) {
        // The registry is remembered only inside the open branch, so closing the dialog drops it
        // and each opening starts with a new one.
        val registry = remember { PaneNavRegistry() }
        // Settings are collected only while the dialog is shown, and the sheet reads this State to
        // mark its current choices.
        val settings = gm.settings.collectAsState()
        val onDismiss = { open.value = false }
        // Setting usePlatformDefaultWidth to false lets the sheet's own 82% width rule apply
        // instead of the platform's dialog width.
        Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Here this is the UnifiedActivity receiver, because the dialog content lambda has no
            // receiver of its own.
            GlassesSettingsSheet(registry, onDismiss, gm, this, settings, gm.brightness, gm.brightnessMax, gm.volume, gm.volumeMax)
        }
    }
}
