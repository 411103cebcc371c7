package com.caltania.cmod.app.shell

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caltania.cmod.R
import com.caltania.cmod.runtime.display.GlassesManager
import com.caltania.cmod.shared.ui.nav.paneNavItem

/**
 * Settings are read through state.value inside invoke, so a settings change recomposes the sheet.
 * Brightness, volume and their maxima are plain Ints fixed at construction, so new levels need a
 * new instance.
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
        // The sheet scrolls so both columns stay reachable when its height is short.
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
            // The two columns each take weight 1f, so each gets half the width minus the 24dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        activity.GlassesLabel(stringResource(R.string.glasses_panel_refresh))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Only these three rates are offered. The match is exact, so a
                            // refreshHz outside this list highlights no chip.
                            listOf(60, 90, 120).forEach { hz ->
                                val selected = state.value.refreshHz == hz
                                // Each chip has weight 1f, so the three share the row width
                                // equally whatever the digits.
                                Box(
                                    Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(11.dp))
                                        .background(if (selected) Accent else TextSecondary.copy(alpha = 0.12f))
                                        .paneNavItem(cornerRadius = 11.dp, onClick = { manager.setRefreshHz(hz) }, selected = hz == 60)
                                        .clickable { manager.setRefreshHz(hz) }
                                        .padding(vertical = 10.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The label turns SurfaceDark on a selected chip so it stays
                                    // readable on the Accent fill.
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
                        // The checked value comes from state, not local memory, so the tile shows
                        // a change only once the manager publishes it.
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
                    // The slider gets the raw level and its maximum. The label suggests it shows a
                    // percentage, and the callback passes the level straight to the manager.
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
