/*
 * Renders the gyroscope settings card from an InputControlsScreenState snapshot and keeps no
 * editable state of its own. Each slider and switch shows a value from state and reports edits
 * through the matching InputControlsScreenActions callback. A live InputControlsView preview is
 * handed to actions.onAttachGyroPreview while it is on screen and withdrawn with null when it
 * leaves composition.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.draw.clip
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.caltania.cmod.R
import com.caltania.cmod.runtime.input.ui.InputControlsView

import kotlin.math.roundToInt

@Composable
internal fun GyroscopeCardBody(state: InputControlsScreenState, actions: InputControlsScreenActions) {
    Spacer(Modifier.height(InputItemGap))
    // The slider reports a Float, so the value is rounded and then clamped to 1..300 before it
    // reaches the callback. For example, 150.6 becomes 151. Each callback is remembered with
    // actions as the key, so a new lambda is built only when actions changes.
    SliderField(stringResource(R.string.session_gyroscope_x_sensitivity_format, state.gyroXSensitivity), state.gyroXSensitivity.toFloat(), 1f..300f, onValueChange = remember(actions) { { value -> actions.onGyroXSensitivityChanged(value.roundToInt().coerceIn(1, 300)) } })
    Spacer(Modifier.height(InputCompactGap))
    SliderField(stringResource(R.string.session_gyroscope_y_sensitivity_format, state.gyroYSensitivity), state.gyroYSensitivity.toFloat(), 1f..300f, onValueChange = remember(actions) { { value -> actions.onGyroYSensitivityChanged(value.roundToInt().coerceIn(1, 300)) } })
    Spacer(Modifier.height(InputCompactGap))
    // Using 99 steps on 0..100 gives 101 slider positions, one for each integer. The deadzone
    // slider below uses the same range and steps.
    SliderField(stringResource(R.string.session_gyroscope_smoothing_format, state.gyroSmoothing), state.gyroSmoothing.toFloat(), 0f..100f, onValueChange = remember(actions) { { value -> actions.onGyroSmoothingChanged(value.roundToInt().coerceIn(0, 100)) } }, steps = 99)
    Spacer(Modifier.height(InputCompactGap))
    SliderField(stringResource(R.string.session_gyroscope_deadzone_format, state.gyroDeadzone), state.gyroDeadzone.toFloat(), 0f..100f, onValueChange = remember(actions) { { value -> actions.onGyroDeadzoneChanged(value.roundToInt().coerceIn(0, 100)) } }, steps = 99)
    Spacer(Modifier.height(InputItemGap))
    SwitchRow(stringResource(R.string.session_gamepad_invert_x), state.invertGyroX, actions.onInvertGyroXChanged)
    Spacer(Modifier.height(4.dp))
    SwitchRow(stringResource(R.string.session_gamepad_invert_y), state.invertGyroY, actions.onInvertGyroYChanged)
    Spacer(Modifier.height(InputItemGap))
    Box(Modifier.fillMaxWidth().height(136.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black), contentAlignment = Alignment.TopStart) {
        // The factory registers the new view as soon as it is created. The update lambda registers
        // the same view again whenever AndroidView runs its update.
        AndroidView(factory = remember(actions) { { context -> InputControlsView(context, true).also(actions.onAttachGyroPreview) } }, modifier = Modifier.fillMaxSize(), update = remember(actions) { { view: InputControlsView -> actions.onAttachGyroPreview(view) } })
        // Because the effect is keyed on Unit, its dispose runs only when this Box leaves
        // composition. Passing null then stops actions from keeping a reference to a view that is
        // no longer shown.
        DisposableEffect(Unit) { onDispose { actions.onAttachGyroPreview(null) } }
    }
    Spacer(Modifier.height(InputItemGap))
    CenteredPillButton(stringResource(R.string.session_gyroscope_reset_stick), actions.onResetGyroPreview)
}
