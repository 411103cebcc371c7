/*
 * Builds the drawer's settings panes as composables that read from a drawer state object and send
 * every change through the action listener. Most panes stack their rows in a scrolling column
 * whose padding and spacing grow with LocalPaneScale. Each chip gets the same lambda for its click
 * and for paneNavItem, so a tap and pane navigation do the same thing. The HUD and task-manager
 * panes keep local remembered state for their modal overlays, draw the overlays over the pane
 * content, and, while one is open, hand LocalPaneOverlayCloser a lambda that clears it.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R
import com.caltania.cmod.shared.theme.winNativeTextPrimary
import kotlin.math.roundToInt

/**
 * Shared wrapper for the simple panes: full width, vertically scrollable, with 12dp padding and
 * 10dp gaps both multiplied by the pane scale, so at a scale of 1.5 they become 18dp and 15dp.
 */
@Composable
private fun PaneColumn(content: @Composable ColumnScope.() -> Unit) {
    val paneScale = LocalPaneScale.current
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding((12f * paneScale).dp),
        verticalArrangement = Arrangement.spacedBy((10f * paneScale).dp),
        content = content,
    )
}

@Composable
fun HUDPaneContent(state: XServerDrawerState, listener: XServerDrawerActionListener) {
    // Which metric editor overlay is open; null means none is shown.
    val activeEditor = remember { mutableStateOf<HUDMetricEditor?>(null) }
    // The limit the limiter's toggle restores: the last one set, else the refresh rate.
    val fpsLimitMemory = remember { mutableStateOf(if (state.fpsLimit > 0) state.fpsLimit else state.maxRefreshRate) }
    // A zero or negative limit leaves the remembered value alone, so after 60 is replaced by 0 the
    // toggle can still restore 60. If the pane opens with the limit at 0 and a refresh rate of
    // 120, the remembered value starts at 120.
    LaunchedEffect(state.fpsLimit) { if (state.fpsLimit > 0) fpsLimitMemory.value = state.fpsLimit }
    // Display names for the HUD elements, resolved in this order; the scroll content receives both
    // these names and their indices 0 to 8 as a separate list.
    val names =
        listOf(
            R.string.session_drawer_hud_element_fps, R.string.session_drawer_hud_element_cpu,
            R.string.session_drawer_hud_element_gpu, R.string.session_drawer_hud_element_ram,
            R.string.session_drawer_hud_element_temp, R.string.session_drawer_hud_element_cpu_temp,
            R.string.session_drawer_hud_element_battery, R.string.session_drawer_hud_element_api,
            R.string.session_drawer_hud_element_graph,
        ).map { stringResource(it) }
    val setOverlayCloser = LocalPaneOverlayCloser.current
    val editor = activeEditor.value
    // Runs again whenever the open editor changes: while an editor is showing, the pane gets a
    // closer that clears it, and when none is open the closer is reset to null.
    LaunchedEffect(editor) { setOverlayCloser(if (editor != null) ({ activeEditor.value = null }) else null) }
    Box(Modifier.fillMaxSize()) {
        // HudPaneScrollContent is built with all of the HUD pane's inputs and then invoked right
        // away.
        HudPaneScrollContent(
            LocalPaneScale.current,
            state.fpsMonitorEnabled,
            listener,
            state,
            activeEditor,
            fpsLimitMemory,
            names.indices.toList(),
            names,
        )()
        // The overlay is the Box's last child, so it draws on top of the scroll content; closing
        // it sets the editor back to null.
        if (editor != null) HudMetricEditorOverlay(editor, state, listener) { activeEditor.value = null }
    }
}

/** Typed entry of a HUD metric in percent, applied on the slider's grid. */
@Composable
private fun HudMetricEditorOverlay(
    editor: HUDMetricEditor,
    state: XServerDrawerState,
    listener: XServerDrawerActionListener,
    onClose: () -> Unit,
) {
    // Picks the overlay title, the current value and the allowed range for the chosen metric; both
    // transparency editors use 0.1 to 1.0 and scale uses 0.3 to 2.0.
    val (title, current, range) =
        when (editor) {
            HUDMetricEditor.ALPHA -> Triple(
                R.string.session_drawer_hud_alpha_input_title,
                state.hudTransparency,
                0.1f..1.0f,
            )
            HUDMetricEditor.BACKGROUND_ALPHA -> Triple(
                R.string.session_drawer_hud_background_alpha_input_title,
                state.hudBackgroundTransparency,
                0.1f..1.0f,
            )
            HUDMetricEditor.SCALE -> Triple(R.string.session_drawer_hud_scale_input_title, state.hudScale, 0.3f..2.0f)
        }
    // The text is keyed on the editor, so switching metrics reseeds it from that metric's value,
    // for example a transparency of 0.85 shows as "85".
    val text = remember(editor) { mutableStateOf((current * 100).roundToInt().toString()) }
    val focusRequester = remember { FocusRequester() }
    // Requests focus for the text field each time the editor changes.
    LaunchedEffect(editor) { requestHUDMetricFocus(focusRequester) }
    PaneOverlay {
        Text(stringResource(title), color = winNativeTextPrimary, fontSize = 16.sp)
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it.filter(Char::isDigit).take(3) },
            singleLine = true,
            placeholder = { Text(stringResource(R.string.session_drawer_hud_input_hint)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.focusRequester(focusRequester),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty field makes toIntOrNull return null, and the overlay then closes without
            // changing anything. Otherwise the percent is divided by 100 and passed to snapToStep
            // with a 0.05 step and the metric's range bounds, so typing "75" for scale passes 0.75
            // with bounds 0.3 and 2.0.
            val apply = {
                text.value.toIntOrNull()?.let { percent ->
                    val value = (percent / 100f).snapToStep(0.05f, range.start, range.endInclusive)
                    // Routes the value to the listener method for the metric being edited.
                    when (editor) {
                        HUDMetricEditor.ALPHA -> listener.onHUDTransparencyChanged(value)
                        HUDMetricEditor.BACKGROUND_ALPHA -> listener.onHUDBackgroundTransparencyChanged(value)
                        HUDMetricEditor.SCALE -> listener.onHUDScaleChanged(value)
                    }
                }
                onClose()
            }
            // OK is drawn active and Cancel inactive; Cancel only closes the overlay.
            HUDToggleChip(stringResource(R.string.common_ui_ok), true, apply, Modifier.paneNavItem(12.dp, apply))
            HUDToggleChip(
                stringResource(R.string.common_ui_cancel),
                false,
                onClose,
                Modifier.paneNavItem(12.dp, onClose),
            )
        }
    }
}

@Composable
fun GyroscopePaneContent(state: XServerDrawerState, listener: XServerDrawerActionListener) {
    // Three on/off rows come before the sliders and chips of the tuning content.
    PaneColumn {
        NavBooleanRow(
            stringResource(R.string.session_gyroscope_toggle),
            state.gyroscopeEnabled,
            GyroscopeEnabledChangedHandler(listener),
        )
        NavBooleanRow(
            stringResource(R.string.session_gyroscope_orientation_mode),
            state.gyroOrientationManual,
            GyroOrientationModeChangedHandler(listener),
        )
        NavBooleanRow(
            stringResource(R.string.session_gyroscope_enable_right_stick),
            state.rightStickGyroEnabled,
            RightStickGyroChangedFunction(listener),
        )
        // The tuning content is built with the current pane scale and invoked in place, so its
        // rows join this scrolling column.
        XServerDrawerGyroscopeTuningContent(state, listener, LocalPaneScale.current)()
    }
}

@Composable
fun TouchPaneContent(state: XServerDrawerState, listener: XServerDrawerActionListener, onBack: () -> Unit) {
    // The touch pane's body is built from the pane scale, back callback, listener and state, then
    // invoked right away.
    TouchPaneContentLambda(LocalPaneScale.current, onBack, listener, state)()
}

@Composable
fun InputControlsPaneContent(state: XServerDrawerState, listener: XServerDrawerActionListener) {
    PaneColumn {
        PaneSectionLabel(stringResource(R.string.session_drawer_controls_section))
        // The selector receives the profile names and the index of the active profile.
        InputControlsProfileSelector(
            state.inputControlsProfileNames,
            state.inputControlsProfileIndex,
            InputControlsProfileSelected(listener),
        )
        val onEdit = InputControlsEditClick(listener)
        HUDToggleChip(stringResource(R.string.common_ui_edit), false, onEdit, Modifier.paneNavItem(12.dp, onEdit))
        // The style is stored as an index into this list: 0 is the original style and 1 is the
        // other style.
        OptionChips(
            stringResource(R.string.input_controls_select_style),
            listOf(R.string.input_controls_style_original, R.string.input_controls_style_gamehub),
            state.inputControlsStyle,
            InputControlsStyleSelected(listener),
        )
        OptionChips(
            stringResource(R.string.input_controls_select_label_theme),
            listOf(
                R.string.input_controls_label_theme_default,
                R.string.input_controls_label_theme_xbox,
                R.string.input_controls_label_theme_playstation,
            ),
            state.inputControlsLabelTheme,
            InputControlsLabelThemeSelected(listener),
        )
        NavBooleanRow(
            stringResource(R.string.session_drawer_show_touchscreen_controls),
            state.showTouchscreenOverlay,
            InputControlsShowOverlayChanged(listener),
        )
        // Nineteen steps split 0..1 into twenty intervals, so opacity moves in 5% increments; like
        // the smoothing row, the label truncates instead of rounding.
        NavSliderRow(
            label = stringResource(R.string.input_controls_editor_overlay_opacity),
            value = "${(state.overlayOpacity * 100).toInt()}%",
            ratio = state.overlayOpacity,
            valueRange = 0f..1f,
            steps = 19,
            onValueChange = InputControlsOverlayOpacityChanged(listener),
        )
        NavBooleanRow(
            stringResource(R.string.input_controls_tap_to_click),
            state.tapToClick,
            InputControlsTapToClickChanged(listener),
        )
        NavBooleanRow(
            stringResource(R.string.settings_general_touchscreen_haptics),
            state.touchscreenHaptics,
            InputControlsTouchscreenHapticsChanged(listener),
        )
        NavBooleanRow(
            stringResource(R.string.session_gamepad_enable_vibration),
            state.gamepadVibration,
            InputControlsGamepadVibrationChanged(listener),
        )
    }
}

/**
 * Draws a labelled row of chips and highlights the one whose position equals selected. A selected
 * value outside the list highlights none, and choosing a chip passes its position rather than its
 * resource id.
 */
@Composable
private fun OptionChips(label: String, options: List<Int>, selected: Int, onSelect: (Int) -> Unit) {
    PaneSectionLabel(label)
    ChipFlow {
        options.forEachIndexed { i, res ->
            HUDToggleChip(
                stringResource(res),
                selected == i,
                { onSelect(i) },
                Modifier.paneNavItem(12.dp) { onSelect(i) },
            )
        }
    }
}

@Composable
fun ScreenEffectsPaneContent(state: XServerDrawerState, listener: XServerDrawerActionListener) {
    PaneColumn {
        NavBooleanRow(
            stringResource(R.string.session_drawer_vivid),
            state.vividEnabled,
            ScreenEffectsVividFunction(listener),
        )
        NavBooleanRow(
            stringResource(R.string.session_drawer_sharpen),
            state.sharpenEnabled,
            ScreenEffectsSharpenFunction(listener),
        )
        NavBooleanRow(
            stringResource(R.string.session_drawer_pixelate),
            state.pixelateEnabled,
            ScreenEffectsPixelateFunction(listener),
        )
        NavBooleanRow(
            stringResource(R.string.session_drawer_scanlines),
            state.scanlinesEnabled,
            ScreenEffectsScanlinesFunction(listener),
        )
        // One handler object serves as both the chip's click and its navigation action.
        val reset = ScreenEffectsResetEffectsFunction(listener)
        HUDToggleChip(
            stringResource(R.string.session_drawer_reset_effects),
            false,
            reset,
            Modifier.paneNavItem(12.dp, reset),
        )
    }
}

@Composable
fun OutputPaneContent(state: XServerDrawerState, listener: XServerDrawerActionListener) {
    // The rows below share one scale value, read once here.
    val paneScale = LocalPaneScale.current
    PaneColumn {
        PaneSectionLabel(stringResource(R.string.session_drawer_output_game_mode))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            XServerDrawerOutputActiveControlsLambda(state, listener, paneScale)()
        }
        // The glasses and shade labels follow each other with no row in between.
        PaneSectionLabel(stringResource(R.string.session_drawer_output_glasses))
        PaneSectionLabel(stringResource(R.string.session_drawer_output_shade))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            XServerDrawerVitureFilmChips(state, listener, paneScale)()
        }
        PaneSectionLabel(stringResource(R.string.session_drawer_output_3d))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            XServerDrawerViture3DChips(state, listener, paneScale)()
        }
    }
}

/**
 * Back chip, title and optional action chips in one row. The title is weighted to take the
 * leftover width, which pushes the actions to the end of the row.
 */
@Composable
private fun PaneHeader(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        HUDToggleChip(stringResource(R.string.common_ui_back), false, onBack, Modifier.paneNavItem(12.dp, onBack))
        Text(title, color = winNativeTextPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
        actions()
    }
}

@Composable
fun TaskManagerHeader(
    cpuUsagePercent: Int,
    cpuCoreCount: Int,
    cpuCorePercents: List<Int>,
    ramUsagePercent: Int,
    ramUsageDetail: String,
    onRunClick: () -> Unit,
    onClose: () -> Unit,
    onAffinityClick: (Boolean) -> Unit,
) {
    // Whether the per-core usage line is showing; this flag lives only in this composable.
    val cpuExpanded = remember { mutableStateOf(false) }
    // The effect is rebuilt from the callback and the flag whenever onAffinityClick changes.
    DisposableEffect(onAffinityClick) { TaskManagerHeaderCpuDisposable(onAffinityClick, cpuExpanded) }
    // Flips the flag first and then reports the new value, so the callback gets true when the core
    // line opens.
    val toggleCpu = {
        cpuExpanded.value = !cpuExpanded.value
        onAffinityClick(cpuExpanded.value)
    }
    PaneHeader(stringResource(R.string.session_task_title), onClose) {
        HUDToggleChip(
            stringResource(R.string.session_task_new_task),
            false,
            onRunClick,
            Modifier.paneNavItem(12.dp, onRunClick),
        )
    }
    // The CPU line is clickable and also a navigation item, so both kinds of input toggle the core
    // list.
    Text(
        stringResource(R.string.session_task_cpu_usage_format, cpuUsagePercent, cpuCoreCount),
        color = winNativeTextPrimary,
        fontSize = 13.sp,
        modifier = Modifier.clickable(onClick = toggleCpu).paneNavItem(8.dp, toggleCpu),
    )
    if (cpuExpanded.value) {
        // Each core shows as "index: percent%", two spaces apart, for example "0: 12%  1: 40%".
        Text(
            cpuCorePercents.mapIndexed { i, p -> "$i: $p%" }.joinToString("  "),
            color = DrawerTextSecondary,
            fontSize = 12.sp,
        )
    }
    Text(
        "${stringResource(R.string.session_task_memory)} $ramUsagePercent% $ramUsageDetail",
        color = winNativeTextPrimary,
        fontSize = 13.sp,
    )
}

@Composable
fun TaskManagerProcessHeader() {
    Row(Modifier.fillMaxWidth()) {
        Text(
            stringResource(R.string.session_task_pid),
            color = DrawerTextSecondary,
            fontSize = 12.sp,
            modifier = Modifier.width(56.dp),
        )
        Text(stringResource(R.string.session_task_process_name), color = DrawerTextSecondary, fontSize = 12.sp)
    }
}

@Composable
fun TaskManagerProcessCard(
    process: TaskManagerProcess,
    isAffinityExpanded: Boolean,
    selectedAffinityMask: Int,
    cpuCount: Int,
    onAffinityToggle: () -> Unit,
    onAffinityChange: (Int) -> Unit,
    onEndTask: () -> Unit,
    onBringToFront: () -> Unit,
) {
    // The same shape is used to clip and to draw the border, so the border follows the rounded
    // corners.
    val shape = RoundedCornerShape(12.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).border(1.dp, RestingCardBorder, shape).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row {
            Text(
                process.pid.toString(),
                color = DrawerTextSecondary,
                fontSize = 13.sp,
                modifier = Modifier.width(56.dp),
            )
            Text(process.name, color = winNativeTextPrimary, fontSize = 13.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            HUDToggleChip(
                stringResource(R.string.session_task_set_affinity),
                isAffinityExpanded,
                onAffinityToggle,
                Modifier.paneNavItem(12.dp, onAffinityToggle),
            )
            HUDToggleChip(
                stringResource(R.string.session_task_bring_to_front),
                false,
                onBringToFront,
                Modifier.paneNavItem(12.dp, onBringToFront),
            )
            HUDToggleChip(
                stringResource(R.string.session_task_end_process),
                false,
                onEndTask,
                Modifier.paneNavItem(12.dp, onEndTask),
            )
        }
        // One chip per core from 0 to cpuCount - 1; core n owns bit n of the mask.
        if (isAffinityExpanded) {
            ChipFlow {
                for (core in 0 until cpuCount) {
                    val bit = 1 shl core
                    val on = selectedAffinityMask and bit != 0
                    // A process keeps at least one core.
                    val toggle = {
                        if (!on || selectedAffinityMask != bit) onAffinityChange(selectedAffinityMask xor bit)
                    }
                    HUDToggleChip(
                        stringResource(R.string.session_task_core_label, core),
                        on,
                        toggle,
                        Modifier.paneNavItem(12.dp, toggle),
                    )
                }
            }
        }
    }
}

/**
 * The ColumnScope receiver lets this be called inside a DropdownMenu's content; the item just
 * shows the text and forwards the click.
 */
@Composable
fun ColumnScope.TaskManagerActionPopupItem(item: String, onClick: () -> Unit) {
    DropdownMenuItem(text = { Text(item) }, onClick = onClick)
}

/**
 * Shared modal: a semi-transparent black layer fills the parent and centers a card. The outer
 * padding comes before clip and background, so it leaves a margin around the card, while the inner
 * padding spaces the content from the border.
 */
@Composable
private fun PaneOverlay(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .clip(shape)
                .background(paneSurfaceColor)
                .border(1.dp, RestingCardBorder, shape)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

@Composable
fun TaskManagerPaneContent(state: TaskManagerPaneState, listener: XServerDrawerActionListener, onBack: () -> Unit) {
    // These states live in this composable, so they survive recomposition but not this pane
    // leaving the composition.
    val showNewTaskDialog = remember { mutableStateOf(false) }
    // Pending affinity entries keyed by an Int; the map is only passed on to the pane body.
    val pendingAffinities = remember { mutableStateMapOf<Int, PendingTaskAffinity>() }
    val expandedAffinityPid = remember { mutableStateOf<Int?>(null) }
    val processPendingEnd = remember { mutableStateOf<TaskManagerProcess?>(null) }
    val setOverlayCloser = LocalPaneOverlayCloser.current
    // Either overlay counts as open; the closer clears both at once, whichever one is showing.
    val overlayOpen = showNewTaskDialog.value || processPendingEnd.value != null
    LaunchedEffect(overlayOpen) {
        setOverlayCloser(
            if (overlayOpen) ({ showNewTaskDialog.value = false; processPendingEnd.value = null }) else null,
        )
    }
    Box(Modifier.fillMaxSize()) {
        TaskManagerPaneContentLambda(
            LocalPaneScale.current, state, onBack, listener, showNewTaskDialog, pendingAffinities,
            state.cpuCoreCount, expandedAffinityPid, processPendingEnd,
        )()
        // When a process is marked for ending, a confirmation overlay is drawn over the pane
        // content.
        processPendingEnd.value?.let { process ->
            PaneOverlay {
                Text(
                    stringResource(R.string.session_task_confirm_end_process, process.name),
                    color = winNativeTextPrimary,
                    fontSize = 14.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The pending process is cleared before the listener is called, and the end
                    // request is sent by process name, not by pid.
                    val end = {
                        processPendingEnd.value = null
                        listener.onTaskManagerEndProcess(process.name)
                    }
                    val cancel = { processPendingEnd.value = null }
                    HUDToggleChip(
                        stringResource(R.string.session_task_end_process),
                        true,
                        end,
                        Modifier.paneNavItem(12.dp, end),
                    )
                    HUDToggleChip(
                        stringResource(R.string.common_ui_cancel),
                        false,
                        cancel,
                        Modifier.paneNavItem(12.dp, cancel),
                    )
                }
            }
        }
        if (showNewTaskDialog.value) {
            // These states are remembered inside the if, so they are discarded when the dialog
            // closes. On reopening, the dialog starts again with the first preset, the preset
            // picker instead of custom mode, the menu closed and an empty custom entry.
            val selectedLabel = remember { mutableStateOf(NEW_TASK_PRESETS.first()) }
            val customMode = remember { mutableStateOf(false) }
            val dropdownExpanded = remember { mutableStateOf(false) }
            val customText = remember { mutableStateOf("") }
            PaneOverlay {
                Text(stringResource(R.string.session_task_new_task), color = winNativeTextPrimary, fontSize = 16.sp)
                Box {
                    // The whole row opens the dropdown, whether it is tapped or chosen through
                    // pane navigation.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { dropdownExpanded.value = true }
                            .paneNavItem(12.dp) { dropdownExpanded.value = true },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // In custom mode the row shows the custom-value label instead of the
                        // selected preset.
                        Text(
                            if (customMode.value) {
                                stringResource(R.string.session_task_custom_value)
                            } else {
                                selectedLabel.value
                            },
                            color = winNativeTextPrimary,
                            modifier = Modifier.weight(1f),
                        )
                        TaskManagerNewTaskDialogDropdownArrow(dropdownExpanded)()
                    }
                    DropdownMenu(
                        expanded = dropdownExpanded.value,
                        onDismissRequest = { dropdownExpanded.value = false },
                    ) {
                        // The popup content is given the custom label and the three dialog states,
                        // and its invoke is called inside the menu's content.
                        with(
                            TaskManagerNewTaskDialogPopupContent(
                                stringResource(R.string.session_task_custom_value),
                                selectedLabel,
                                customMode,
                                dropdownExpanded,
                            ),
                        ) { invoke() }
                    }
                }
                if (customMode.value) {
                    OutlinedTextField(
                        value = customText.value,
                        onValueChange = { customText.value = it },
                        singleLine = true,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A custom entry is trimmed before use, while a preset is used as it is. If
                    // the result is empty, for example custom mode with only spaces, the dialog
                    // stays open and nothing is started.
                    val run = {
                        val task = if (customMode.value) customText.value.trim() else selectedLabel.value
                        if (task.isNotEmpty()) {
                            showNewTaskDialog.value = false
                            listener.onTaskManagerNewTask(task)
                        }
                    }
                    val cancel = { showNewTaskDialog.value = false }
                    HUDToggleChip(stringResource(R.string.common_ui_ok), true, run, Modifier.paneNavItem(12.dp, run))
                    HUDToggleChip(
                        stringResource(R.string.common_ui_cancel),
                        false,
                        cancel,
                        Modifier.paneNavItem(12.dp, cancel),
                    )
                }
            }
        }
    }
}

@Composable
fun LogsPaneContent(state: LogsPaneState, listener: XServerDrawerActionListener, onBack: () -> Unit) {
    val paneScale = LocalPaneScale.current
    // Unlike the other panes, this one is not scrollable as a whole; only the list of lines below
    // it scrolls.
    Column(Modifier.fillMaxSize().padding((12f * paneScale).dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PaneHeader(stringResource(R.string.session_drawer_logs), onBack)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            val clear = { listener.onLogsClear() }
            val share = { listener.onLogsShare() }
            // Sends the opposite of the current paused flag, so the one chip both pauses and
            // resumes; its label and active look follow the flag.
            val pause = { listener.onLogsPauseChanged(!state.paused) }
            HUDToggleChip(
                stringResource(R.string.session_drawer_logs_clear),
                false,
                clear,
                Modifier.paneNavItem(12.dp, clear),
            )
            HUDToggleChip(
                stringResource(R.string.session_drawer_logs_share),
                false,
                share,
                Modifier.paneNavItem(12.dp, share),
            )
            HUDToggleChip(
                stringResource(
                    if (state.paused) R.string.session_drawer_logs_resume else R.string.session_drawer_logs_pause,
                ),
                state.paused,
                pause,
                Modifier.paneNavItem(12.dp, pause),
            )
        }
        // Shows the line count, plus a separator and the paused marker while paused.
        Text(
            stringResource(R.string.session_drawer_logs_line_count, state.lines.size) +
                if (state.paused) " · " + stringResource(R.string.session_drawer_logs_paused_indicator) else "",
            color = DrawerTextSecondary,
            fontSize = 12.sp,
        )
        // The list takes all the height left under the header, buttons and count, so those stay
        // fixed while the lines scroll.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Line text scales with the pane, so 11sp at scale 1.0 becomes 16.5sp at 1.5.
            items(state.lines) { line -> Text(line, color = winNativeTextPrimary, fontSize = (11f * paneScale).sp) }
        }
    }
}
