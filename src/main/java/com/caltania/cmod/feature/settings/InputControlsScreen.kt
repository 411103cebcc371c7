/*
 * Renders the Input controls settings page from an immutable InputControlsScreenState and reports
 * every tap, toggle and drag through the callbacks in InputControlsScreenActions; nothing here
 * writes back to that state, so a control only changes once the caller publishes a new state.
 * InputControlsScreen shows either the scrolling list of settings sections or the controls editor,
 * depending on whether state.editorProfile is set, and composes the dialogs over both. The
 * sections are built from a few small helpers (Section, Actions, SwitchRow, SliderField, FfbRow,
 * AnalogMappingRows) that pair a state field with its action. Local Compose state holds only
 * drafts: the editor's profile name, selected element and binding text, and a dialog's typed text
 * and checked items. The opt-in at the top covers FlowRow from the experimental layout API.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.caltania.cmod.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.CardBorder
import com.caltania.cmod.feature.stores.steam.CardDark
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.TextSecondary
import com.caltania.cmod.runtime.input.controls.ControlsProfile
import com.caltania.cmod.runtime.input.ui.InputControlsView
import com.caltania.cmod.runtime.input.ui.TouchGestureConfig
import com.caltania.cmod.runtime.input.ui.TouchGestureProfile
import com.caltania.cmod.shared.ui.focus.rememberSettingsContentNav
import com.caltania.cmod.shared.ui.focus.settingsContentRoot
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.paneNavItem
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Vertical spacing between the section cards on the page, and between the editor's parts.
 */
internal val InputItemGap: Dp = 12.dp
/**
 * Tighter spacing between the rows inside one Section card.
 */
internal val InputCompactGap: Dp = 6.dp
/**
 * The input page reuses the store screens' card colour, border and primary text colour under its
 * own names.
 */
internal val InputCard = CardDark
internal val InputOutline = CardBorder
internal val InputTextPrimary = TextPrimary

/** A connected game controller: its descriptor (the key it expands by), name and whether it rumbles. */
data class ControllerInfo(val key: String, val name: String, val vibrates: Boolean)

/** The settings of one extended analog stick (0 left, 1 right). */
data class AnalogMapping(val mirror: Boolean, val rotation: Int, val bindingRotation: Int, val bindingRange: Int)

/** One on-screen element as the controls editor edits it; [index] -1 is a new one. */
data class ControlElement(val index: Int, val type: String, val binding: String, val scale: Float) {
    /**
     * Holds the element type names and the JSON reader used to build editor elements.
     */
    companion object {
        /**
         * Type names in the order the editor shows its type buttons; TYPES[0], "BUTTON", is the
         * default both for JSON without a type and for the editor's Add button.
         */
        val TYPES = listOf("BUTTON", "D_PAD", "STICK", "TRACKPAD")

        /**
         * Missing keys fall back to defaults: no "type" gives "BUTTON", no "binding" gives an
         * empty string, and no "scale" gives 1.0, narrowed to Float; for example {"type":"STICK"}
         * read at index 3 gives ControlElement(3, "STICK", "", 1f).
         */
        fun from(json: JSONObject, index: Int = -1) =
            ControlElement(
                index,
                json.optString("type", TYPES[0]),
                json.optString("binding"),
                json.optDouble("scale", 1.0).toFloat(),
            )
    }
}

/**
 * InputControlsDialogs treats NEW_PROFILE, EDIT_PROFILE, NEW_GESTURE_PROFILE and
 * RENAME_GESTURE_PROFILE as text prompts, DOWNLOAD_LIST as a multi-choice list with checkboxes,
 * and the three pickers as single-choice lists that report the first tap.
 */
enum class DialogKind {
    PROFILE_PICKER,
    GESTURE_PICKER,
    ACTIVATOR_PICKER,
    DOWNLOAD_LIST,
    NEW_PROFILE,
    EDIT_PROFILE,
    NEW_GESTURE_PROFILE,
    RENAME_GESTURE_PROFILE,
}

/** The open chooser or prompt: a list to pick one of, several of (download list), or a text to enter. */
data class InputDialog(val kind: DialogKind, val title: String, val items: List<String>, val text: String)

/** What the Input controls page shows; the fragment republishes it after each change. */
data class InputControlsScreenState(
    val profiles: List<ControlsProfile> = emptyList(),
    val selectedProfileId: Int = 0,
    val overlayOpacity: Int = 60,
    val autoHideTouchOnController: Boolean = false,
    val autoHideControllerWarning: Boolean = false,
    val fpsCounter: Boolean = false,
    val extendedJoysticksOverlay: Boolean = false,
    val analogMappings: List<AnalogMapping> = emptyList(),
    val gyroEnabled: Boolean = false,
    val gyroMode: Int = 0,
    val gyroOrientationEnabled: Boolean = false,
    val requireTriggersForGyro: Boolean = false,
    val processGyroWithLeftTrigger: Boolean = false,
    val mouseGyroEnabled: Boolean = false,
    val gyroMouseScale: Float = 1f,
    val gyroActivator: Int = 0,
    val gyroscopeExpanded: Boolean = false,
    val gyroXSensitivity: Int = 100,
    val gyroYSensitivity: Int = 100,
    val gyroSmoothing: Int = 50,
    val gyroDeadzone: Int = 5,
    val invertGyroX: Boolean = false,
    val invertGyroY: Boolean = false,
    val ffbValueScale: Float = 1f,
    val ffbStrengthScale: Float = 1f,
    val ffbAxisScaling: Boolean = false,
    val triggerType: Int = 0,
    val triggerTypeExpanded: Boolean = false,
    val controllers: List<ControllerInfo> = emptyList(),
    val expandedControllers: Set<String> = emptySet(),
    val gestureProfiles: List<TouchGestureProfile> = emptyList(),
    val selectedGestureProfile: Int = 0,
    val gestureEditorOpen: Boolean = false,
    val selectedGestureConfig: TouchGestureConfig = TouchGestureConfig(),
    val editorProfile: ControlsProfile? = null,
    val editorElements: List<ControlElement> = emptyList(),
    val editMode: Boolean = false,
    val dialog: InputDialog? = null,
    val touchscreenAutoHideWarning: Boolean = false,
    val gyroToJoystickConfirmationPending: Boolean = false,
    val uileFpsPresetConfirmationPending: Boolean = false,
    val conflictingControls: Boolean = false,
)

/**
 * Every action of the Input controls page. The first 50 are passed by position (see
 * InputControlsContent); the rest are named.
 */
class InputControlsScreenActions(
    val onReleaseConflictingControls: () -> Unit,
    val onDeclineTouchscreenAutoHide: () -> Unit,
    val onAcceptTouchscreenAutoHide: () -> Unit,
    val onCancelGyroToJoystick: () -> Unit,
    val onConfirmGyroToJoystick: () -> Unit,
    val onConfirmUileFpsPreset: () -> Unit,
    val onCancelUileFpsPreset: () -> Unit,
    val onDismissAutoHideControllerWarning: () -> Unit,
    val onCloseEditor: () -> Unit,
    val onSaveProfile: (String) -> Unit,
    val onSetEditMode: (Boolean) -> Unit,
    val onSaveElement: (ControlElement) -> Unit,
    val onDeleteElement: (Int) -> Unit,
    val onAutoHideTouchChanged: (Boolean) -> Unit,
    val onGyroEnabledChanged: (Boolean) -> Unit,
    val onGyroModeChanged: (Int) -> Unit,
    val onGyroOrientationChanged: (Boolean) -> Unit,
    val onToggleRequireTriggersForGyro: () -> Unit,
    val onProcessGyroWithLeftTriggerChanged: (Boolean) -> Unit,
    val onMouseGyroEnabledChanged: (Boolean) -> Unit,
    val onGyroMouseScaleChanged: (Float) -> Unit,
    val onGyroscopeExpandedChanged: (Boolean) -> Unit,
    val onGyroXSensitivityChanged: (Int) -> Unit,
    val onGyroYSensitivityChanged: (Int) -> Unit,
    val onGyroSmoothingChanged: (Int) -> Unit,
    val onGyroDeadzoneChanged: (Int) -> Unit,
    val onInvertGyroXChanged: (Boolean) -> Unit,
    val onInvertGyroYChanged: (Boolean) -> Unit,
    val onResetGyroPreview: () -> Unit,
    val onFfbValueScaleChanged: (Float) -> Unit,
    val onToggleFfbAxisScaling: () -> Unit,
    val onResetFfbScale: () -> Unit,
    val onResetFfbAxisScale: () -> Unit,
    val onFfbStrengthScaleChanged: (Float) -> Unit,
    val onDecreaseFfbStrength: () -> Unit,
    val onIncreaseFfbStrength: () -> Unit,
    val onDecreaseFfbValueScale: () -> Unit,
    val onIncreaseFfbValueScale: () -> Unit,
    val onTestFfb: () -> Unit,
    val onStopFfb: () -> Unit,
    val onTriggerTypeChanged: (Int) -> Unit,
    val onTriggerTypeExpandedChanged: (Boolean) -> Unit,
    val onImportProfile: () -> Unit,
    val onToggleFpsCounter: () -> Unit,
    val onToggleExtendedJoysticksOverlay: () -> Unit,
    val onToggleAnalogMirror: (Int) -> Unit,
    val onResetAnalogRotationTrim: (Int) -> Unit,
    val onSetAnalogRotation: (Int, Int) -> Unit,
    val onSetAnalogBindingRotation: (Int, Int) -> Unit,
    val onSetAnalogBindingRange: (Int, Int) -> Unit,
    val onAttachGyroPreview: (InputControlsView?) -> Unit = {},
    val onGestureConfigChanged: (TouchGestureConfig) -> Unit = {},
    val onAddProfile: () -> Unit = {},
    val onEditProfile: () -> Unit = {},
    val onExportProfile: () -> Unit = {},
    val onShowProfilePicker: () -> Unit = {},
    val onDownloadProfileList: () -> Unit = {},
    val onOpenControlsEditor: () -> Unit = {},
    val onSetOverlayOpacity: (Int) -> Unit = {},
    val onAddGestureProfile: () -> Unit = {},
    val onDuplicateGestureProfile: () -> Unit = {},
    val onRenameGestureProfile: () -> Unit = {},
    val onRemoveGestureProfile: () -> Unit = {},
    val onExportGestureProfile: () -> Unit = {},
    val onImportGestureProfile: () -> Unit = {},
    val onShowGestureProfilePicker: () -> Unit = {},
    val onToggleGestureEditor: () -> Unit = {},
    val onShowActivatorPicker: () -> Unit = {},
    val onToggleControllerExpanded: (String) -> Unit = {},
    val onSelectChoice: (Int) -> Unit = {},
    val onConfirmMultiChoice: (Set<Int>) -> Unit = {},
    val onConfirmPrompt: (String) -> Unit = {},
    val onDismissDialog: () -> Unit = {},
    val onRequestGyroToJoystick: () -> Unit = {},
    val onRequestUileFpsPreset: () -> Unit = {},
)

/**
 * A label above a Slider; the value is shown as given, and onValueChange fires for each movement
 * while dragging, so callers receive many intermediate values; steps 0 means a continuous slider.
 */
@Composable
internal fun SliderField(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
    steps: Int = 0,
) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = InputTextPrimary, fontSize = 13.sp)
        Slider(value = value, onValueChange = onValueChange, valueRange = range, steps = steps)
    }
}

/**
 * A full-width row whose whole area toggles the switch: both the pane navigation item's click and
 * an ordinary click send the inverse of checked, while the Switch itself sends its new value;
 * since checked comes only from the caller, nothing moves until the caller's state changes.
 */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .paneNavItem(cornerRadius = 8.dp, onClick = { onChange(!checked) })
            .clickable { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = InputTextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * One accent-coloured DialogActionButton centred across the full width.
 */
@Composable
internal fun CenteredPillButton(label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
    ) { DialogActionButton(label, Accent, onClick) }
}

/** The gesture profile's settings; its config has none the editor can change, so it saves it as it is. */
@Composable
internal fun GestureEditorBody(config: TouchGestureConfig, onConfigChanged: (TouchGestureConfig) -> Unit) {
    CenteredPillButton(stringResource(R.string.common_ui_save)) { onConfigChanged(config) }
}

/**
 * A rounded card with a small secondary-colour title; the children that content emits stack inside
 * this Column with InputCompactGap between them.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(InputCard).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(InputCompactGap),
    ) {
        Text(title, color = TextSecondary, fontSize = 12.sp)
        content()
    }
}

/**
 * Takes pairs of string resource id and click handler, resolves each label with stringResource and
 * lays the buttons out in argument order, wrapping onto new lines when the width runs out.
 */
@Composable
private fun Actions(vararg actions: Pair<Int, () -> Unit>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        actions.forEach { (label, onClick) -> DialogActionButton(stringResource(label), Accent, onClick) }
    }
}

/**
 * The Input controls page: profiles, gestures, gyroscope, force feedback, triggers, sticks and controllers;
 * or the controls editor.
 */
@Composable
fun InputControlsScreen(
    state: InputControlsScreenState,
    actions: InputControlsScreenActions,
    navBridge: SettingsNavBridge?,
) {
    // Provides the pane navigation registry to everything below, the dialogs included;
    // ControlsEditor reads LocalPaneNav with !!, so it depends on this provider being present.
    CompositionLocalProvider(LocalPaneNav provides rememberSettingsContentNav(navBridge)) {
        val editing = state.editorProfile
        // While a profile is open in the editor, the section list is not composed at all, so its
        // remembered scroll state is dropped and the list starts at the top again after the editor
        // closes.
        if (editing != null) {
            // BoxWithConstraints supplies the scope that ControlsEditor hands on to size itself
            // against the available space.
            BoxWithConstraints(Modifier.fillMaxSize().padding(16.dp)) {
                ControlsEditor(this, editing.name, state, actions)
            }
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .settingsContentRoot(navBridge)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(InputItemGap),
            ) { InputControlsSections(state, actions) }
        }
        // Composed after both branches, so warnings and choosers appear over the editor as well as
        // over the sections.
        InputControlsDialogs(state, actions)
    }
}

@Composable
private fun InputControlsSections(state: InputControlsScreenState, actions: InputControlsScreenActions) {
    Section(stringResource(R.string.input_controls_editor_input_profiles_section)) {
        // The selected profile is looked up by id, not by position; when no profile has that id,
        // for example with an empty list, the placeholder text is shown.
        val selected = state.profiles.firstOrNull { it.id == state.selectedProfileId }
        Text(
            selected?.name ?: stringResource(R.string.input_controls_editor_no_profile_selected),
            color = InputTextPrimary,
            fontSize = 15.sp,
        )
        Actions(
            R.string.common_ui_select to actions.onShowProfilePicker,
            R.string.common_ui_add to actions.onAddProfile,
            R.string.common_ui_rename to actions.onEditProfile,
            R.string.input_controls_editor_title to actions.onOpenControlsEditor,
            R.string.input_controls_editor_import_profile to actions.onImportProfile,
            R.string.input_controls_editor_export_profile to actions.onExportProfile,
            R.string.input_controls_editor_download_profile to actions.onDownloadProfileList,
        )
        // The slider covers 0 to 100, and the dragged value is rounded before it is sent: a drag
        // to 59.6 sends 60 and the label then reads "60%".
        SliderField(
            stringResource(R.string.input_controls_editor_overlay_opacity) + " ${state.overlayOpacity}%",
            state.overlayOpacity.toFloat(),
            0f..100f,
            onValueChange = { actions.onSetOverlayOpacity(it.roundToInt()) },
        )
        SwitchRow(
            stringResource(R.string.input_controls_auto_hide_on_controller_title),
            state.autoHideTouchOnController,
            actions.onAutoHideTouchChanged,
        )
        // The new switch value is ignored; the row only asks for a toggle, and the caller decides
        // the result.
        SwitchRow(
            stringResource(R.string.session_drawer_fps_monitor),
            state.fpsCounter,
        ) { actions.onToggleFpsCounter() }
        // Only requests the preset; the confirmation appears when
        // state.uileFpsPresetConfirmationPending is set, and its OK calls onConfirmUileFpsPreset.
        Actions(R.string.input_controls_fps_preset to actions.onRequestUileFpsPreset)
    }
    Section(stringResource(R.string.session_gesture_profile_section)) {
        // Unlike input profiles, the gesture profile is found by position; an index outside the
        // list gives the "none" text rather than an exception.
        Text(
            state.gestureProfiles.getOrNull(state.selectedGestureProfile)?.name
                ?: stringResource(R.string.gesture_profile_none),
            color = InputTextPrimary,
            fontSize = 15.sp,
        )
        Actions(
            R.string.common_ui_select to actions.onShowGestureProfilePicker,
            R.string.gesture_profile_new to actions.onAddGestureProfile,
            R.string.common_ui_duplicate to actions.onDuplicateGestureProfile,
            R.string.common_ui_rename to actions.onRenameGestureProfile,
            R.string.common_ui_remove to actions.onRemoveGestureProfile,
            R.string.gesture_profile_import to actions.onImportGestureProfile,
            R.string.gesture_profile_export to actions.onExportGestureProfile,
            R.string.common_ui_edit to actions.onToggleGestureEditor,
        )
        if (state.gestureEditorOpen) InputControlsScreenGestureEditor(state, actions)
    }
    Section(stringResource(R.string.session_gyroscope_title)) {
        // This switch does not change a gyro setting; it shows or hides the configuration rows
        // below it.
        SwitchRow(
            stringResource(R.string.session_gyroscope_configuration),
            state.gyroscopeExpanded,
        ) { actions.onGyroscopeExpandedChanged(it) }
        if (state.gyroscopeExpanded) {
            SwitchRow(
                stringResource(R.string.session_gyroscope_toggle),
                state.gyroEnabled,
                actions.onGyroEnabledChanged,
            )
            // Cycles through GYRO_MODES values: 0 goes to 1, 1 to 2, and 2 wraps back to 0.
            Actions(R.string.common_ui_mode to { actions.onGyroModeChanged((state.gyroMode + 1) % GYRO_MODES) })
            // The mode is shown counting from one, so stored mode 0 reads "Mode: 1".
            Text(
                "${stringResource(R.string.common_ui_mode)}: ${state.gyroMode + 1}",
                color = TextSecondary,
                fontSize = 12.sp,
            )
            SwitchRow(
                stringResource(R.string.session_gyroscope_orientation_mode),
                state.gyroOrientationEnabled,
                actions.onGyroOrientationChanged,
            )
            SwitchRow(
                stringResource(R.string.input_controls_gyro_require_triggers),
                state.requireTriggersForGyro,
            ) { actions.onToggleRequireTriggersForGyro() }
            SwitchRow(
                stringResource(R.string.input_controls_gyro_left_trigger),
                state.processGyroWithLeftTrigger,
                actions.onProcessGyroWithLeftTriggerChanged,
            )
            // Going back from the mouse to the stick asks first.
            SwitchRow(stringResource(R.string.session_gyroscope_experimental_mouse_movement), state.mouseGyroEnabled) {
                // Turning the switch on goes straight through, but turning it off never sends
                // false from here; the switch stays on until the caller publishes a state with
                // mouseGyroEnabled false.
                if (it) actions.onMouseGyroEnabledChanged(true) else actions.onRequestGyroToJoystick()
            }
            // A continuous slider from 0.1 to 3 that passes each value through unrounded.
            SliderField(
                stringResource(R.string.session_gyroscope_mouse_scale),
                state.gyroMouseScale,
                0.1f..3f,
                actions.onGyroMouseScaleChanged,
            )
            Actions(R.string.session_gyroscope_activator to actions.onShowActivatorPicker)
            GyroscopeCardBody(state, actions)
        }
    }
    Section(stringResource(R.string.input_controls_ffb_title)) {
        // Strength and value scale share the same layout: a percentage slider plus separate
        // decrease and increase buttons whose step size the caller decides.
        FfbRow(
            stringResource(R.string.input_controls_ffb_strength),
            state.ffbStrengthScale,
            actions.onFfbStrengthScaleChanged,
            actions.onDecreaseFfbStrength,
            actions.onIncreaseFfbStrength,
        )
        FfbRow(
            stringResource(R.string.input_controls_ffb_value_scale),
            state.ffbValueScale,
            actions.onFfbValueScaleChanged,
            actions.onDecreaseFfbValueScale,
            actions.onIncreaseFfbValueScale,
        )
        SwitchRow(
            stringResource(R.string.input_controls_ffb_axis_scaling),
            state.ffbAxisScaling,
        ) { actions.onToggleFfbAxisScaling() }
        // The vibrate test here uses the same action as each controller's vibrate button further
        // down.
        Actions(
            R.string.session_gamepad_vibrate to actions.onTestFfb,
            R.string.input_controls_ffb_stop to actions.onStopFfb,
            R.string.common_ui_reset to actions.onResetFfbScale,
            R.string.input_controls_ffb_reset_axis to actions.onResetFfbAxisScale,
        )
    }
    Section(stringResource(R.string.session_gamepad_trigger_type)) {
        // Index 0 is the button-style trigger and index 1 the axis-style trigger; the position in
        // this list is the value sent to onTriggerTypeChanged.
        val types = listOf(R.string.session_gamepad_button_trigger, R.string.session_gamepad_as_axis)
        // The switch label shows the current type, and coerceIn keeps an out-of-range value from
        // failing the list lookup: 5 shows the axis label and -1 the button label; the switch
        // itself only expands the choices.
        SwitchRow(
            stringResource(types[state.triggerType.coerceIn(0, 1)]),
            state.triggerTypeExpanded,
            actions.onTriggerTypeExpandedChanged,
        )
        if (state.triggerTypeExpanded) {
            // Builds one button per type, each sending its own index, and spreads the pairs into
            // the vararg of Actions.
            Actions(*types.mapIndexed { i, label -> label to { actions.onTriggerTypeChanged(i) } }.toTypedArray())
        }
    }
    Section(stringResource(R.string.session_gamepad_configure_analog_sticks)) {
        SwitchRow(
            stringResource(R.string.input_controls_extended_joysticks),
            state.extendedJoysticksOverlay,
        ) { actions.onToggleExtendedJoysticksOverlay() }
        if (state.extendedJoysticksOverlay) {
            // The mapping's position in the list is its stick id, so rows for id 0 come before id
            // 1 and every action below is addressed by that id.
            state.analogMappings.forEachIndexed { id, m -> AnalogMappingRows(id, m, actions) }
        }
    }
    Section(stringResource(R.string.session_gamepad_external_controllers)) {
        // A controller is expanded when its key is in expandedControllers; toggling sends the key,
        // and two controllers that share a key expand together.
        state.controllers.forEach { c ->
            SwitchRow(c.name, c.key in state.expandedControllers) { actions.onToggleControllerExpanded(c.key) }
            // The vibrate button appears only for an expanded controller that reports rumble, and
            // it calls onTestFfb without passing which controller.
            if (c.key in state.expandedControllers && c.vibrates) {
                Actions(R.string.session_gamepad_vibrate to actions.onTestFfb)
            }
        }
    }
}

@Composable
private fun FfbRow(
    label: String,
    value: Float,
    onChange: (Float) -> Unit,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    // The scale runs from 0 to 2 and the label shows it as a percentage: 1.25 reads "125%"; 19
    // steps give 21 stops, 0.1 apart.
    SliderField("$label ${(value * 100).roundToInt()}%", value, 0f..2f, onChange, steps = 19)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Text buttons for the minus and plus signs that call their actions directly, without
        // touching the slider value.
        DialogActionButton("−", Accent, onDecrease)
        DialogActionButton("+", Accent, onIncrease)
    }
}

/**
 * The stick number in the labels counts from one (id 0 reads 1); rotations run from -180 to 180
 * degrees and are rounded before they are sent.
 */
@Composable
private fun AnalogMappingRows(id: Int, mapping: AnalogMapping, actions: InputControlsScreenActions) {
    SwitchRow(
        stringResource(R.string.input_controls_analog_mirror, id + 1),
        mapping.mirror,
    ) { actions.onToggleAnalogMirror(id) }
    SliderField(
        stringResource(R.string.input_controls_analog_rotation, mapping.rotation),
        mapping.rotation.toFloat(),
        -180f..180f,
        { actions.onSetAnalogRotation(id, it.roundToInt()) },
    )
    // Sends only the stick id; the value the trim resets to is left to the caller.
    Actions(R.string.common_ui_reset to { actions.onResetAnalogRotationTrim(id) })
    SliderField(
        stringResource(R.string.input_controls_analog_binding_rotation, mapping.bindingRotation),
        mapping.bindingRotation.toFloat(),
        -180f..180f,
        { actions.onSetAnalogBindingRotation(id, it.roundToInt()) },
    )
    // The binding range is shown counting from one, so stored 0 reads "1".
    Text(
        "${stringResource(R.string.input_controls_editor_range)}: ${mapping.bindingRange + 1}",
        color = TextSecondary,
        fontSize = 12.sp,
    )
    Actions(
        R.string.input_controls_editor_range to {
            // Cycles through ANALOG_RANGES values: stored 2 wraps to 0, so the label goes from "3"
            // back to "1".
            actions.onSetAnalogBindingRange(id, (mapping.bindingRange + 1) % ANALOG_RANGES)
        },
    )
}

/**
 * The controls editor over the selected profile: its name, its elements, and in edit mode the selected element's
 * fields.
 */
@Composable
private fun ControlsEditor(
    scope: BoxWithConstraintsScope,
    name: String,
    state: InputControlsScreenState,
    actions: InputControlsScreenActions,
) {
    // The draft name is keyed on the profile's name, so it starts over when a different name
    // arrives and otherwise survives recomposition and configuration changes until Save sends it.
    var profileName by rememberSaveable(name) { mutableStateOf(name) }
    // -1 means no element is selected; the index is kept across recompositions even as the element
    // list changes.
    var selected by rememberSaveable { mutableIntStateOf(-1) }
    // getOrNull turns -1, and any index left stale by a shorter list, into null, which shows the
    // "no element selected" text instead of the fields.
    val element = state.editorElements.getOrNull(selected)
    // The binding draft restarts whenever the selection or the stored binding changes; typed text
    // goes to the caller only when Save is pressed.
    var binding by remember(selected, element?.binding) { mutableStateOf(element?.binding.orEmpty()) }
    // The result of InputFixedFooterContent is invoked with the BoxWithConstraints scope passed
    // in; the footer holds Save, which sends the draft name, and Close.
    InputFixedFooterContent(
        maxBodyHeight = 520.dp,
        maxWidth = 720.dp,
        title = stringResource(R.string.input_controls_editor_title),
        registry = LocalPaneNav.current!!,
        footer = {
            Actions(
                R.string.common_ui_save to { actions.onSaveProfile(profileName) },
                R.string.common_ui_close to actions.onCloseEditor,
            )
        },
    ) {
        // Edits only the local draft; nothing reaches the caller until the footer's Save.
        OutlinedTextField(
            profileName,
            { profileName = it },
            label = { Text(stringResource(R.string.input_controls_editor_profile_name)) },
            singleLine = true,
        )
        SwitchRow(stringResource(R.string.common_ui_edit), state.editMode, actions.onSetEditMode)
        // Each row shows a one-based number, the type and the binding, and highlights the selected
        // element; rows can be selected only in edit mode.
        state.editorElements.forEachIndexed { i, e ->
            Text(
                "${i + 1}. ${e.type} ${e.binding}",
                color = if (i == selected) Accent else InputTextPrimary,
                fontSize = 14.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = state.editMode) { selected = i }
                    .padding(vertical = 4.dp),
            )
        }
        if (state.editMode) {
            Actions(
                R.string.common_ui_add to {
                    // The new element has index -1, the first type, an empty binding and scale 1.
                    actions.onSaveElement(ControlElement(-1, ControlElement.TYPES[0], "", 1f))
                    // Selects the position a newly appended element would take: with 4 elements
                    // this selects 4, which stays null, and shows no fields, until a state with 5
                    // elements arrives.
                    selected = state.editorElements.size
                },
            )
            if (element == null) {
                Text(
                    stringResource(R.string.input_controls_editor_no_element_selected),
                    color = TextSecondary,
                    fontSize = 12.sp,
                )
            } else {
                // Saves address the element by its list position: the element's own index, which
                // may be -1 from JSON, is replaced with selected, and each save sends the whole
                // element.
                val current = element.copy(index = selected)
                Text(stringResource(R.string.input_controls_editor_type), color = TextSecondary, fontSize = 12.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // One button per type, with the current type in the accent colour; a tap saves
                    // the new type at once.
                    ControlElement.TYPES.forEach { t ->
                        DialogActionButton(
                            t,
                            if (t == element.type) Accent else TextSecondary,
                            { actions.onSaveElement(current.copy(type = t)) },
                        )
                    }
                }
                // Edits the local binding draft only; the Save action below sends it.
                OutlinedTextField(
                    binding,
                    { binding = it },
                    label = { Text(stringResource(R.string.input_controls_editor_binding)) },
                    singleLine = true,
                )
                // Every slider movement between 0.5 and 2 saves the element with the new scale.
                SliderField(
                    stringResource(R.string.input_controls_editor_scale),
                    element.scale,
                    0.5f..2f,
                    { actions.onSaveElement(current.copy(scale = it)) },
                )
                // Save trims the draft, so "  A " is saved as "A"; Remove deletes by position and
                // clears the selection so that the fields do not stay on an index that has moved.
                Actions(
                    R.string.common_ui_save to { actions.onSaveElement(current.copy(binding = binding.trim())) },
                    R.string.common_ui_remove to { actions.onDeleteElement(selected); selected = -1 },
                )
            }
        }
    }(scope)
}

@Composable
private fun InputControlsDialogs(state: InputControlsScreenState, actions: InputControlsScreenActions) {
    // Only the first true flag shows, in this order: conflict, touchscreen auto-hide,
    // gyro-to-joystick, FPS preset, controller warning; later ones wait until the earlier flags
    // are cleared.
    when {
        // A null cancel gives a single-button dialog that can only be acknowledged.
        state.conflictingControls ->
            Confirm(
                R.string.input_controls_conflict_message,
                R.string.common_ui_ok,
                actions.onReleaseConflictingControls,
                null,
            )
        // Shares its message with the controller warning below, but offers Continue and Cancel
        // where that one has only OK.
        state.touchscreenAutoHideWarning ->
            Confirm(
                R.string.input_controls_auto_hide_on_controller_summary,
                R.string.common_ui_continue,
                actions.onAcceptTouchscreenAutoHide,
                actions.onDeclineTouchscreenAutoHide,
            )
        state.gyroToJoystickConfirmationPending ->
            Confirm(
                R.string.input_controls_gyro_to_joystick_confirm,
                R.string.common_ui_continue,
                actions.onConfirmGyroToJoystick,
                actions.onCancelGyroToJoystick,
            )
        state.uileFpsPresetConfirmationPending ->
            Confirm(
                R.string.input_controls_fps_preset_confirm,
                R.string.common_ui_ok,
                actions.onConfirmUileFpsPreset,
                actions.onCancelUileFpsPreset,
            )
        state.autoHideControllerWarning ->
            Confirm(
                R.string.input_controls_auto_hide_on_controller_summary,
                R.string.common_ui_ok,
                actions.onDismissAutoHideControllerWarning,
                null,
            )
    }
    // With no chooser or prompt, composition stops here; otherwise the dialog shows alongside any
    // confirmation chosen above.
    val dialog = state.dialog ?: return
    // These kinds show a text field and confirm with OK.
    val prompt = dialog.kind in setOf(
        DialogKind.NEW_PROFILE,
        DialogKind.EDIT_PROFILE,
        DialogKind.NEW_GESTURE_PROFILE,
        DialogKind.RENAME_GESTURE_PROFILE,
    )
    // Only the download list collects several choices before confirming.
    val multi = dialog.kind == DialogKind.DOWNLOAD_LIST
    // Both drafts are keyed on the InputDialog value: a dialog with new contents resets them,
    // while a republished dialog that is equal to the old one keeps what was typed or checked.
    var text by remember(dialog) { mutableStateOf(dialog.text) }
    var checked by remember(dialog) { mutableStateOf(emptySet<Int>()) }
    AlertDialog(
        onDismissRequest = actions.onDismissDialog,
        title = { Text(dialog.title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The text field sits above any items and starts from the dialog's text.
                if (prompt) OutlinedTextField(text, { text = it }, singleLine = true)
                dialog.items.forEachIndexed { i, item ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Multi-choice taps toggle membership, so tapping item 2 twice
                                // leaves it unchecked.
                                if (multi) {
                                    checked = if (i in checked) checked - i else checked + i
                                } else {
                                    // Single-choice taps report the index at once; these lists get
                                    // no OK button.
                                    actions.onSelectChoice(i)
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The checkbox has no handler of its own, so only the row click changes
                        // it.
                        if (multi) Checkbox(i in checked, null)
                        Text(item, modifier = Modifier.padding(vertical = 10.dp))
                    }
                }
            }
        },
        confirmButton = {
            if (prompt || multi) {
                // Shown only for prompts and the download list; it sends the checked indexes or
                // the typed text, which is not trimmed here.
                DialogActionButton(
                    stringResource(R.string.common_ui_ok),
                    Accent,
                    { if (multi) actions.onConfirmMultiChoice(checked) else actions.onConfirmPrompt(text) },
                )
            }
        },
        dismissButton = {
            DialogActionButton(stringResource(R.string.common_ui_cancel), Color.Gray, actions.onDismissDialog)
        },
    )
}

/**
 * Always titled as a warning; dismissing by back or an outside tap calls onCancel, or onConfirm
 * when there is none, and a null onCancel removes the Cancel button.
 */
@Composable
private fun Confirm(message: Int, confirm: Int, onConfirm: () -> Unit, onCancel: (() -> Unit)?) {
    AlertDialog(
        onDismissRequest = onCancel ?: onConfirm,
        title = { Text(stringResource(R.string.common_ui_warning)) },
        text = { Text(stringResource(message)) },
        confirmButton = { DialogActionButton(stringResource(confirm), Accent, onConfirm) },
        dismissButton = onCancel?.let {
            { DialogActionButton(stringResource(R.string.common_ui_cancel), Color.Gray, it) }
        },
    )
}

/**
 * Number of gyro modes that the Mode button cycles through.
 */
private const val GYRO_MODES = 3
/**
 * Number of binding ranges that each stick's Range button cycles through.
 */
private const val ANALOG_RANGES = 3
