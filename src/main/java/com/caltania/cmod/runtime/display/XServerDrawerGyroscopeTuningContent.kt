/*
 * Renders the gyroscope tuning controls from values read out of XServerDrawerState and hands every
 * user change to XServerDrawerActionListener; nothing here writes to the state itself. The
 * controls are four slider rows, two invert chips and a reset button. Each chip and the reset
 * button can be triggered either by its own click or by the pane navigation modifier, and both
 * paths call the same listener method. paneScale scales the chip spacing and chip navigation
 * inset.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.dialog.WinNativeDialogButton
import kotlin.math.roundToInt

/**
 * Content of the gyroscope pane: sensitivity / smoothing / deadzone sliders,
 * invert chips, and the "Reset stick" action.
 */
internal class XServerDrawerGyroscopeTuningContent(
    private val state: XServerDrawerState,
    private val listener: XServerDrawerActionListener,
    private val paneScale: Float,
) {
    /**
     * As an operator, an instance is called like a composable function, and it must run inside
     * composition. Each recomposition re-reads the state fields.
     */
    @Composable
    operator fun invoke() {
        // Sensitivity spans 0.01 to 3 with steps = 0, and its label rounds to a whole percent, for
        // example 1.234 becomes "123%".
        NavSliderRow(
            label = stringResource(R.string.session_gyroscope_x_sensitivity),
            value = "${(state.gyroXSensitivity * 100).roundToInt()}%",
            ratio = state.gyroXSensitivity,
            valueRange = 0.01f..3f,
            steps = 0,
            onValueChange = listener::onGyroXSensitivityChanged,
        )
        NavSliderRow(
            label = stringResource(R.string.session_gyroscope_y_sensitivity),
            value = "${(state.gyroYSensitivity * 100).roundToInt()}%",
            ratio = state.gyroYSensitivity,
            valueRange = 0.01f..3f,
            steps = 0,
            onValueChange = listener::onGyroYSensitivityChanged,
        )
        // Unlike the sensitivity rows, this label truncates with toInt, so 0.999 shows as "99%".
        // The 0 to 1 range has 99 steps.
        NavSliderRow(
            label = stringResource(R.string.session_gyroscope_smoothing),
            value = "${(state.gyroSmoothing * 100).toInt()}%",
            ratio = state.gyroSmoothing,
            valueRange = 0f..1f,
            steps = 99,
            onValueChange = listener::onGyroSmoothingChanged,
        )
        // Deadzone uses the same 0 to 1 range, 99 steps and truncated percent label as smoothing.
        NavSliderRow(
            label = stringResource(R.string.session_gyroscope_deadzone),
            value = "${(state.gyroDeadzone * 100).toInt()}%",
            ratio = state.gyroDeadzone,
            valueRange = 0f..1f,
            steps = 99,
            onValueChange = listener::onGyroDeadzoneChanged,
        )

        // Invert X / invert Y chips side by side, each taking half the row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp * paneScale),
            verticalAlignment = Alignment.Top,
        ) {
            // The listener is sent the negation of the current flag, so it receives the target
            // value rather than a toggle request. weight(1f) gives each chip half the row.
            HUDToggleChip(
                label = stringResource(R.string.session_gyroscope_invert_x),
                isActive = state.invertGyroX,
                onClick = { listener.onInvertGyroXChanged(!state.invertGyroX) },
                modifier = Modifier.weight(1f).paneNavItem(16.dp * paneScale) {
                    // This must send the same value as onClick so that navigation and touch agree.
                    listener.onInvertGyroXChanged(!state.invertGyroX)
                },
            )
            HUDToggleChip(
                label = stringResource(R.string.session_gyroscope_invert_y),
                isActive = state.invertGyroY,
                onClick = { listener.onInvertGyroYChanged(!state.invertGyroY) },
                modifier = Modifier.weight(1f).paneNavItem(16.dp * paneScale) {
                    listener.onInvertGyroYChanged(!state.invertGyroY)
                },
            )
        }

        // The reset button is wrapped in a navigable box that triggers the same action.
        Box(
            modifier = Modifier.paneNavItem(10.dp) {
                // This inset is a fixed 10.dp and is not multiplied by paneScale, unlike the chip
                // insets.
                listener.onActionSelected(R.id.main_menu_gyroscope_reset)
            },
        ) {
            // The fill and border are the accent colour at 12% and 30% alpha.
            WinNativeDialogButton(
                text = stringResource(R.string.session_gyroscope_reset_stick),
                contentColor = DrawerAccent,
                onClick = { listener.onActionSelected(R.id.main_menu_gyroscope_reset) },
                backgroundColor = DrawerAccent.copy(alpha = 0.12f),
                borderColor = DrawerAccent.copy(alpha = 0.30f),
            )
        }
    }
}
