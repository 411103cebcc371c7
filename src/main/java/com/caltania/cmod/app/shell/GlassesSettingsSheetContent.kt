/*
 * Builds the glasses settings sheet: a composable wrapper registers pane navigation and draws a
 * rounded surface, then builds a GlassesSettingsSheetContent object and invokes it to lay out the
 * controls. The controls read refresh rate, sunblock and 3D from the shared settings State, so
 * they recompose whenever it changes, and they send every choice straight to the GlassesManager.
 * Brightness and volume arrive as plain numbers and are tracked locally by GlassesPercentSlider,
 * which reports each new level. The label, toggle tile and slider helpers are extensions on
 * UnifiedActivity and are reached through the activity passed in.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.nav.paneNavItem
import com.caltania.cmod.feature.stores.steam.SurfaceDark
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import kotlin.math.roundToInt

@Composable fun GlassesSettingsSheetContent(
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
    DialogPaneNav(registry = registry, onDismiss = onDismiss)
    // The surface spans 82% of the width it is given, with no shadow or tonal tint.
    Surface(
        modifier = Modifier.fillMaxWidth(0.82f),
        shape = RoundedCornerShape(24.dp),
        color = SurfaceDark,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // This call has the same name as the class below: it builds an instance with the current
        // arguments, and the trailing () invokes it at once, so the controls compose inside this
        // surface.
        GlassesSettingsSheetContent(
            manager = gm,
            activity = activity,
            state = settingsState,
            brightness = brightness,
            brightnessMax = brightnessMax,
            volume = volume,
            volumeMax = volumeMax,
        )()
    }
}

/**
 * Holds the sheet's inputs as fields and implements a composable function type, so invoking an
 * instance draws the controls from those fields.
 */
internal class GlassesSettingsSheetContent(
    private val manager: GlassesManager,
    private val activity: UnifiedActivity,
    private val state: State<GlassesManager.Settings>,
    private val brightness: Int,
    private val brightnessMax: Int,
    private val volume: Int,
    private val volumeMax: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke(
    ) {
        // Scrolls vertically so the two-column layout stays reachable when the dialog is shorter
        // than its content.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Eyeglasses2Icon,
                    null,
                    Modifier.size(22.dp),
                    tint = Accent,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    manager.modelName(),
                    color = TextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The left column holds the refresh choices and the two toggles, and the right column
            // holds the two level sliders. Equal weights split the width evenly between them.
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        activity.GlassesLabel(stringResource(R.string.glasses_panel_refresh))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Only these three rates are offered. If the settings hold any other
                            // rate, no button is shown as selected.
                            listOf(60, 90, 120).forEach { hz ->
                                val selected = state.value.refreshHz == hz
                                Box(
                                    Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(11.dp))
                                        .background(if (selected) Accent else TextSecondary.copy(alpha = 0.12f))
                                        .paneNavItem(cornerRadius = 11.dp, onClick = { manager.setRefreshHz(hz) }, selected = selected)
                                        .clickable { manager.setRefreshHz(hz) }
                                        .padding(vertical = 10.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        hz.toString(),
                                        color = if (selected) SurfaceDark else TextPrimary,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                            }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Each tile shows the current flag from settings and passes the requested
                        // new value to the manager, so the switch reflects whatever the settings
                        // State reports next.
                        activity.GlassesToggleTile(
                            title = stringResource(R.string.glasses_panel_sunblock),
                            checked = state.value.sunblock,
                            modifier = Modifier.weight(1f),
                        ) { manager.setSunblock(it) }
                        activity.GlassesToggleTile(
                            title = stringResource(R.string.session_drawer_output_3d),
                            checked = state.value.threeD,
                            modifier = Modifier.weight(1f),
                        ) { manager.set3D(it) }
                    }
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Brightness and volume are fixed numbers passed in when the sheet is built;
                    // from then on the slider tracks its own level and sends each step to the
                    // manager.
                    activity.GlassesPercentSlider(stringResource(R.string.session_drawer_output_brightness), brightness, brightnessMax) {
                        manager.setBrightness(it)
                    }
                    activity.GlassesPercentSlider(stringResource(R.string.session_drawer_output_volume), volume, volumeMax) {
                        manager.setVolume(it)
                    }
                }
            }
        }
    }
}

/** The glasses' icon (a plain placeholder shape). */
internal val Eyeglasses2Icon: ImageVector =
    ImageVector.Builder("Eyeglasses2", 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black)) {
        // Draws a filled rectangle 20 units wide and 6 units tall across the middle of the 24-unit
        // viewport.
        moveTo(2f, 9f)
        horizontalLineTo(22f)
        verticalLineTo(15f)
        horizontalLineTo(2f)
        close()
    }.build()

/** A small heading over a group of the sheet's controls. */
@Composable
internal fun UnifiedActivity.GlassesLabel(text: String) {
    Text(text, color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/** A tile with [title] and a switch; a tap anywhere on it turns it to the other state. */
@Composable
internal fun UnifiedActivity.GlassesToggleTile(title: String, checked: Boolean, modifier: Modifier, onCheckedChange: (Boolean) -> Unit) {
    // Both the navigation item and the tap handler request the opposite of the shown value; for
    // example, a tile showing off asks for true.
    Row(
        modifier = modifier.clip(RoundedCornerShape(11.dp)).background(TextSecondary.copy(alpha = 0.12f))
            .paneNavItem(cornerRadius = 11.dp, onClick = { onCheckedChange(!checked) })
            .clickable { onCheckedChange(!checked) }.padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        // Dragging or tapping the switch itself passes the switch's new value directly.
        Switch(checked = checked, onCheckedChange = onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = Accent))
    }
}

/**
 * [label] with the level shown as a percentage of [max] over a slider of the levels 0..[max]; each
 * level the slider reaches goes to [onChange]. The slider keeps its own position from [value] on.
 */
@Composable
internal fun UnifiedActivity.GlassesPercentSlider(label: String, value: Int, max: Int, onChange: (Int) -> Unit) {
    // The state is keyed on value. When the caller passes a different value, the local level
    // restarts from it; otherwise, drags and navigation adjustments keep their own level across
    // recompositions.
    val level = remember(value) { mutableIntStateOf(value) }
    // Calls onChange only when the level really changes, so slider moves that round to the same
    // integer send nothing.
    val set = { new: Int ->
        if (new != level.intValue) {
            level.intValue = new
            onChange(new)
        }
    }
    // Directional input moves the level by dir and clamps it to 0..max. For example, at level 10
    // with max 10, a +1 gives 10 again, which set ignores.
    Column(Modifier.paneNavItem(cornerRadius = 11.dp, onAdjust = { dir -> set((level.intValue + dir).coerceIn(0, max)) })) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GlassesLabel(label)
            Spacer(Modifier.weight(1f))
            // The percentage uses integer division, so it truncates: level 7 of max 15 shows 700 /
            // 15 = 46%. A max of 0 shows 0% instead of dividing by zero.
            Text("${if (max > 0) level.intValue * 100 / max else 0}%", color = TextPrimary, fontSize = 13.sp)
        }
        Slider(
            value = level.intValue.toFloat(),
            onValueChange = { set(it.roundToInt()) },
            valueRange = 0f..max.toFloat(),
            steps = (max - 1).coerceAtLeast(0),
        )
    }
}
