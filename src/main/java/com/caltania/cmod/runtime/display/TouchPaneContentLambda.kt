/*
 * Draws a scrollable drawer pane of pointer and touch settings for a session: a back control, two
 * mouse toggles, three touch-mode rows, an RTS-gestures toggle and, while gestures are on, a
 * gesture-profile picker with an edit chip. Every row only reads the fields of `state` while
 * composing and reports each tap to `listener`. The pane keeps no settings of its own, so a row
 * changes only after `listener` updates `state` and the pane recomposes. Each size is a base dp
 * value times `paneScale`.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R

internal class TouchPaneContentLambda(
    private val paneScale: Float,
    private val onClose: () -> Unit,
    private val listener: XServerDrawerActionListener,
    private val state: XServerDrawerState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The padding and spacing scale with the pane: at `paneScale` 1.5 the 12dp padding becomes
        // 18dp and the 10dp gap becomes 15dp.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12f.dp * paneScale, vertical = 12f.dp * paneScale),
            verticalArrangement = Arrangement.spacedBy(10f.dp * paneScale),
        ) {
            // Remembered so the same interaction source survives recomposition of the back button.
            val interactionSource = remember { MutableInteractionSource() }
            // Clipping comes before `paneNavItem` and `clickable`, so their drawing and hit area
            // follow the rounded corner. With `indication = null` a tap shows no ripple. Both the
            // nav action and a plain click call `onClose`.
            Box(modifier = Modifier
                .size(30f.dp * paneScale).clip(RoundedCornerShape(8f.dp * paneScale))
                .paneNavItem(
                    corner = 8f.dp * paneScale,
                    onAction = onClose,
                ).clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClose,
                ), contentAlignment = Alignment.Center,) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.common_ui_back), tint = DrawerTextSecondary, modifier = Modifier.size(20f.dp * paneScale))
            }
            // The row action and the switch send the same menu id and ignore the new checked
            // value, so the listener must flip the setting itself. `remember(listener)` keeps each
            // callback stable until the listener changes.
            Box(modifier = Modifier.fillMaxWidth().paneNavItem(
                corner = 12f.dp * paneScale,
                onAction = remember(listener) { { listener.onActionSelected(R.id.main_menu_disable_mouse) } },
            ), contentAlignment = Alignment.TopStart,) {
                DrawerBooleanRow(
                    label = stringResource(R.string.session_drawer_mouse_input),
                    checked = state.mouseEnabled,
                    onCheckedChange = remember(listener) { { listener.onActionSelected(R.id.main_menu_disable_mouse) } },
                )
            }
            Box(modifier = Modifier.fillMaxWidth().paneNavItem(
                corner = 12f.dp * paneScale,
                onAction = remember(listener) { { listener.onActionSelected(R.id.main_menu_relative_mouse_movement) } },
            ), contentAlignment = Alignment.TopStart,) {
                DrawerBooleanRow(
                    label = stringResource(R.string.session_drawer_relative_mouse_movement),
                    checked = state.relativeMouseEnabled,
                    onCheckedChange = remember(listener) { { listener.onActionSelected(R.id.main_menu_relative_mouse_movement) } },
                )
            }
            // Touch modes only show as selected while RTS gestures are off
            Box(modifier = Modifier.fillMaxWidth().paneNavItem(
                corner = 12f.dp * paneScale,
                onAction = remember(listener) { { listener.onScreenTouchModeChanged(0) } },
            ), contentAlignment = Alignment.TopStart,) {
                // Unchecking the trackpad row does nothing, so mode 0 can be left only by picking
                // another mode.
                DrawerBooleanRow(
                    label = stringResource(R.string.session_drawer_touch_trackpad),
                    checked = state.screenTouchMode == 0 && !state.rtsGesturesEnabled,
                    onCheckedChange = remember(listener) { { if (it) listener.onScreenTouchModeChanged(0) } },
                )
            }
            Box(modifier = Modifier.fillMaxWidth().paneNavItem(
                corner = 12f.dp * paneScale,
                onAction = remember(listener) { { listener.onScreenTouchModeChanged(1) } },
            ), contentAlignment = Alignment.TopStart,) {
                // Unchecking falls back to mode 0. For example, with mode 1 and RTS off,
                // unchecking this row sends 0 and the trackpad row then shows as checked.
                DrawerBooleanRow(
                    label = stringResource(R.string.session_drawer_touch_touchscreen),
                    checked = state.screenTouchMode == 1 && !state.rtsGesturesEnabled,
                    onCheckedChange = remember(listener) { { if (it) listener.onScreenTouchModeChanged(1) else listener.onScreenTouchModeChanged(0) } },
                )
            }
            // This row follows the touchscreen row: checking it sends mode 2, and unchecking it
            // sends mode 0.
            Box(
                modifier =
                    Modifier.fillMaxWidth().paneNavItem(
                        corner = 12f.dp * paneScale,
                        onAction = remember(listener) { { listener.onScreenTouchModeChanged(2) } },
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                DrawerBooleanRow(
                    label = stringResource(R.string.session_drawer_touch_map_right_stick),
                    checked = state.screenTouchMode == 2 && !state.rtsGesturesEnabled,
                    onCheckedChange = remember(listener) { { if (it) listener.onScreenTouchModeChanged(2) else listener.onScreenTouchModeChanged(0) } },
                )
            }
            // The row action is keyed on `state` as well and inverts the current flag when tapped.
            // The switch below passes the value it reports instead.
            Box(
                modifier =
                    Modifier.fillMaxWidth().paneNavItem(
                        corner = 12f.dp * paneScale,
                        onAction = remember(listener, state) { { listener.onRtsGesturesToggled(!state.rtsGesturesEnabled) } },
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                DrawerBooleanRow(
                    label = stringResource(R.string.session_drawer_rts_gestures),
                    checked = state.rtsGesturesEnabled,
                    onCheckedChange = remember(listener) { { listener.onRtsGesturesToggled(it) } },
                )
            }
            // The profile section is composed only while RTS gestures are on. When they turn off,
            // it leaves the layout on the next recomposition.
            if (state.rtsGesturesEnabled) {
                Column(verticalArrangement = Arrangement.spacedBy(8f.dp * paneScale)) {
                    PaneSectionLabel(stringResource(R.string.session_gesture_profile_section))
                    // The index-change callback is built from the listener and remembered, so the
                    // selector gets the same instance until the listener changes.
                    InputControlsProfileSelector(
                        profileNames = state.gestureProfileNames,
                        selectedProfileIndex = state.gestureSelectedProfileIndex,
                        onProfileIndexChanged = remember(listener) { TouchGestureProfileFunction(listener) },
                    )
                    // One remembered instance serves both the chip click and the nav action, so
                    // both paths run the same edit callback.
                    val onEdit = remember(listener) { TouchRtsGesturesEditFunction(listener) }
                    // `isActive` is fixed at false, so the chip acts as a button and does not show
                    // a state.
                    HUDToggleChip(
                        label = stringResource(R.string.common_ui_edit),
                        isActive = false,
                        onClick = onEdit,
                        modifier = Modifier.paneNavItem(corner = 12f.dp * paneScale, onAction = onEdit),
                    )
                }
            }
        }
    }
}
