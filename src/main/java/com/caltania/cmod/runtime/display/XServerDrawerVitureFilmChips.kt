/*
 * Draws an on/off pair of toggle chips over the integer Viture film level, reusing the output game
 * mode labels. The "on" chip sends level 1 and the "off" chip sends level 0, by click or by pane
 * navigation. Which chip is active is worked out from the level on each composition.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.caltania.cmod.R

// On/off chip pair for the Viture film setting; "on" selects film level 1, "off" selects 0.
internal class XServerDrawerVitureFilmChips(
    private val state: XServerDrawerState,
    private val listener: XServerDrawerActionListener,
    private val paneScale: Float,
) {
    @Composable
    operator fun invoke() {
        val onLabel = stringResource(R.string.session_drawer_output_game_mode_on)
        // Any positive level counts as on, so level 2 still highlights this chip, while clicking
        // it sets the level to 1.
        val enabled = state.outputVitureFilm > 0
        val onClick = remember(listener) { { listener.onOutputVitureFilm(1) } }
        val inset = Dp(paneScale * 12.0f)
        val navOnClick = remember(listener) { { listener.onOutputVitureFilm(1) } }
        HUDToggleChip(
            label = onLabel,
            isActive = enabled,
            onClick = onClick,
            modifier = Modifier.paneNavItem(inset, navOnClick),
        )
        val offLabel = stringResource(R.string.session_drawer_output_game_mode_off)
        // Only exactly 0 highlights "off"; a negative level would leave neither chip active.
        val disabled = state.outputVitureFilm == 0
        val offClick = remember(listener) { { listener.onOutputVitureFilm(0) } }
        val offInset = Dp(paneScale * 12.0f)
        val navOffClick = remember(listener) { { listener.onOutputVitureFilm(0) } }
        HUDToggleChip(
            label = offLabel,
            isActive = disabled,
            onClick = offClick,
            modifier = Modifier.paneNavItem(offInset, navOffClick),
        )
    }
}
