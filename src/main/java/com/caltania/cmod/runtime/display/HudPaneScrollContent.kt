/*
 * Builds the scrollable HUD settings body of the drawer pane as a Compose column whose spacing and
 * padding scale with paneScale. Every control reads its current value from the shared
 * XServerDrawerState and reports changes only through the listener, so what is shown updates only
 * once that state changes. While the FPS monitor is inactive, only its enable row is drawn. Slider
 * reset actions do not change values directly; they store which HUDMetricEditor is in use in
 * activeEditor.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * The scrollable body of the HUD drawer pane: the FPS-monitor enable row,
 * HUD transparency / background alpha / scale sliders, the background-alpha
 * toggle, the numeric-frame-time toggle, the FPS limiter, the HUD element
 * chips and the dual-series battery toggle.
 */
internal class HudPaneScrollContent(
    private val paneScale: Float,
    private val active: Boolean,
    private val listener: XServerDrawerActionListener,
    private val state: XServerDrawerState,
    private val activeEditor: MutableState<HUDMetricEditor?>,
    private val fpsLimitMemory: MutableState<Int>,
    private val elementOrder: List<Int>,
    private val elementNames: List<String>,
) {
    /**
     * Draws one frame of the pane from the constructor values and the current state.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = (12f * paneScale).dp, vertical = (12f * paneScale).dp),
            verticalArrangement = Arrangement.spacedBy((10f * paneScale).dp),
        ) {
            // Clicking dispatches the same action id as the main menu's FPS monitor entry rather
            // than flipping a flag here.
            NavEnableRow(
                label = stringResource(R.string.session_drawer_fps_monitor),
                enabled = active,
                onClick = {
                    listener.onActionSelected(R.id.main_menu_fps_monitor)
                },
            )
            if (active) {
                // With range 0.1 to 1.0 and 17 steps the slider has 19 stops, 0.05 apart, matching
                // the 0.05 step passed to snapToStep with the same bounds.
                NavSliderRow(
                    label = stringResource(R.string.session_drawer_hud_alpha),
                    valueText = "${(state.hudTransparency * 100).toInt()}%",
                    value = state.hudTransparency,
                    range = 0.1f..1.0f,
                    steps = 17,
                    onValueChange = {
                        listener.onHUDTransparencyChanged(it.snapToStep(0.05f, 0.1f, 1.0f))
                    },
                    onReset = { activeEditor.value = HUDMetricEditor.ALPHA },
                )
                // Shown only while the background-alpha toggle further down is on.
                if (state.hudBackgroundAlphaEnabled) {
                    NavSliderRow(
                        label = stringResource(R.string.session_drawer_hud_background),
                        valueText = "${(state.hudBackgroundTransparency * 100).toInt()}%",
                        value = state.hudBackgroundTransparency,
                        range = 0.1f..1.0f,
                        steps = 17,
                        onValueChange = {
                            listener.onHUDBackgroundTransparencyChanged(it.snapToStep(0.05f, 0.1f, 1.0f))
                        },
                        onReset = { activeEditor.value = HUDMetricEditor.BACKGROUND_ALPHA },
                    )
                }
                // The range 0.3 to 2.0 with 33 steps gives 35 stops 0.05 apart; the label uses
                // roundToInt, whereas the alpha labels truncate with toInt.
                NavSliderRow(
                    label = stringResource(R.string.session_drawer_hud_scale),
                    valueText = "${(state.hudScale * 100).roundToInt()}%",
                    value = state.hudScale,
                    range = 0.3f..2.0f,
                    steps = 33,
                    onValueChange = {
                        listener.onHUDScaleChanged(it.snapToStep(0.05f, 0.3f, 2.0f))
                    },
                    onReset = { activeEditor.value = HUDMetricEditor.SCALE },
                    step = 0.05f,
                )
                NavBooleanRow(
                    label = stringResource(R.string.session_drawer_hud_background_alpha),
                    checked = state.hudBackgroundAlphaEnabled,
                    onToggle = HUDBackgroundAlphaDecoupledChangedFunction(listener),
                )
                NavBooleanRow(
                    label = stringResource(R.string.session_drawer_hud_frametime_numeric),
                    checked = state.frametimeNumericEnabled,
                    onToggle = FrametimeNumericChangedFunction(listener),
                )
                // A controller's A and a tap on the card alike.
                val toggleFpsLimit = {
                    // Toggle: off when a limit is set, otherwise restore the remembered limit
                    listener.onFPSLimitChanged(if (state.fpsLimit > 0) 0 else fpsLimitMemory.value.coerceIn(30, state.maxRefreshRate))
                }
                // Wraps the limiter card so pane navigation and taps share toggleFpsLimit, while
                // the direction callback steps the limit.
                Box(
                    modifier = Modifier.fillMaxWidth().paneNavItem(
                        (12f * paneScale).dp,
                        toggleFpsLimit,
                        { dir: Int ->
                            // Step to the next multiple of 5 in the scroll direction
                            val current = if (state.fpsLimit > 0) state.fpsLimit else fpsLimitMemory.value
                            // When the limiter is off, stepping starts from the remembered limit
                            // and sends a positive value, which switches the limiter on.
                            val quotient = current / 5.0
                            // Moves to the next multiple of 5 strictly beyond the current value;
                            // the 0.0001 margin makes an exact multiple move a full step. Example:
                            // 60 gives 65 up and 55 down, 62 gives 65 up and 60 down. Any dir that
                            // is not positive steps down.
                            val steps = if (dir > 0) floor(quotient + 0.0001) + 1.0 else ceil(quotient - 0.0001) - 1.0
                            // Clamped to 30 through maxRefreshRate, so with a maximum of 60,
                            // stepping up from 60 stays at 60.
                            val snapped = (steps * 5.0).toInt().coerceIn(30, state.maxRefreshRate)
                            listener.onFPSLimitChanged(snapped)
                        },
                    ).clickable(onClick = toggleFpsLimit),
                ) {
                    // The card reports its own limit changes straight to the listener, separate
                    // from the wrapper's toggle and step handling.
                    FPSLimiterCard(
                        fpsLimit = state.fpsLimit,
                        maxRefreshRate = state.maxRefreshRate,
                        onLimitChanged = listener::onFPSLimitChanged,
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy((8f * paneScale).dp)) {
                    PaneSectionLabel(stringResource(R.string.session_drawer_hud_elements))
                    // Chips follow elementOrder, while labels come from elementNames indexed by
                    // element id, so every id in the order must be a valid index there.
                    ChipFlow {
                        elementOrder.forEach { elementId ->
                            val name = elementNames[elementId]
                            HUDElementSelectionChip(
                                label = name,
                                checked = state.isElementEnabled(elementId),
                                chipHeight = 36f * paneScale,
                                onClick = { listener.onHUDElementToggled(elementId, !state.isElementEnabled(elementId)) },
                            )
                        }
                    }
                }
                // The listener receives the new checked value directly through the method
                // reference.
                NavBooleanRow(
                    label = stringResource(R.string.session_drawer_dual_series_battery),
                    checked = state.dualSeriesBatteryEnabled,
                    onToggle = listener::onDualSeriesBatteryChanged,
                )
            }
        }
    }
}
