/*
 * Draws two toggle chips that switch the output game mode on and off through the drawer's action
 * listener. Each composition reads the current flag from the drawer state. The "on" chip is active
 * when the flag is true and the "off" chip otherwise, so exactly one of the two is highlighted. A
 * chip's click and its pane navigation action send the same value.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.caltania.cmod.R

// On/off chip pair for the output game mode; both the chip and its nav item toggle the same value.
internal class XServerDrawerOutputActiveControlsLambda(
    private val state: XServerDrawerState,
    private val listener: XServerDrawerActionListener,
    private val paneScale: Float,
) {
    @Composable
    operator fun invoke() {
        val onLabel = stringResource(R.string.session_drawer_output_game_mode_on)
        val outputGameModeEnabled = state.outputGameModeEnabled
        // Keyed on the listener, so the same lambda is kept across recompositions and rebuilt only
        // when a different listener is passed in.
        val onClick = remember(listener) { { listener.onOutputGameModeToggled(true) } }
        val modifier = Modifier
        // The inset scales a base of 12 with the pane; for example, paneScale 1.5 gives 18 dp.
        val inset = Dp(paneScale * 12.0f)
        val navOnClick = remember(listener) { { listener.onOutputGameModeToggled(true) } }
        HUDToggleChip(
            label = onLabel,
            isActive = outputGameModeEnabled,
            onClick = onClick,
            modifier = modifier.paneNavItem(inset, navOnClick),
        )
        val offLabel = stringResource(R.string.session_drawer_output_game_mode_off)
        val disabled = !state.outputGameModeEnabled
        val offClick = remember(listener) { { listener.onOutputGameModeToggled(false) } }
        val offModifier = Modifier
        val offInset = Dp(paneScale * 12.0f)
        val navOffClick = remember(listener) { { listener.onOutputGameModeToggled(false) } }
        HUDToggleChip(
            label = offLabel,
            isActive = disabled,
            onClick = offClick,
            modifier = offModifier.paneNavItem(offInset, navOffClick),
        )
    }
}
