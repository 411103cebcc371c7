/*
 * Draws an on/off pair of toggle chips for the Viture 3D output flag, reusing the output game mode
 * labels. The flag is read on each composition: true highlights the "on" chip and false the "off"
 * chip. Both the chip click and its pane navigation action report true or false to the listener.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.caltania.cmod.R

// On/off chip pair for the Viture 3D setting.
internal class XServerDrawerViture3DChips(
    private val state: XServerDrawerState,
    private val listener: XServerDrawerActionListener,
    private val paneScale: Float,
) {
    @Composable
    operator fun invoke() {
        val onLabel = stringResource(R.string.session_drawer_output_game_mode_on)
        val outputViture3D = state.outputViture3D
        val onClick = remember(listener) { { listener.onOutputViture3D(true) } }
        val inset = Dp(paneScale * 12.0f)
        // Navigation sends the same value as a click, so reaching the chip through pane navigation
        // has the same effect as tapping it.
        val navOnClick = remember(listener) { { listener.onOutputViture3D(true) } }
        HUDToggleChip(
            label = onLabel,
            isActive = outputViture3D,
            onClick = onClick,
            modifier = Modifier.paneNavItem(inset, navOnClick),
        )
        val offLabel = stringResource(R.string.session_drawer_output_game_mode_off)
        val disabled = !state.outputViture3D
        val offClick = remember(listener) { { listener.onOutputViture3D(false) } }
        val offInset = Dp(paneScale * 12.0f)
        val navOffClick = remember(listener) { { listener.onOutputViture3D(false) } }
        HUDToggleChip(
            label = offLabel,
            isActive = disabled,
            onClick = offClick,
            modifier = Modifier.paneNavItem(offInset, navOffClick),
        )
    }
}
