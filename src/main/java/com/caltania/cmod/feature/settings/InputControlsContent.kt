/*
 * Builds the input controls settings screen from the fragment's current screen state and hands
 * InputControlsScreen one actions object whose callbacks all lead back into the fragment. Simple
 * toggles write straight to the fragment's preferences with apply() and then call publishUiState
 * so the screen shows the new value. Heavier actions go to fragment methods or to small action
 * objects that each wrap the fragment. The settings navigation bridge comes from the hosting
 * activity and is passed in next to the actions. No state is kept here beyond the fragment
 * reference.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.runtime.Composable
import com.caltania.cmod.app.shell.UnifiedActivity

/** Compose content of the input controls settings screen; routes every UI action back to the fragment. */
internal class InputControlsContent(private val fragment: InputControlsFragment) {

    @Composable
    operator fun invoke() {
        // This value is read during composition. Many callbacks below end with publishUiState, and
        // that call is what gets changed values onto the screen.
        val screenState = fragment.screenState
        // The safe cast gives null when the host activity is not a UnifiedActivity. In that case
        // the screen gets no navigation bridge instead of failing with a cast exception.
        val navBridge = (fragment.requireActivity() as? UnifiedActivity)?.settingsNavBridge
        // The unnamed lambdas bind by position, so their order must match the
        // InputControlsScreenActions parameter order exactly. Inserting or moving one shifts every
        // later callback onto the wrong action, and lambdas of the same shape would still compile.
        // Preference keys such as gyro_mode or trigger_type are string literals here and must
        // match wherever those values are read. The gyro mouse scale is converted with toFloat()
        // before it is stored, and the trigger type is stored as its list index with putInt.
        InputControlsScreen(screenState, InputControlsScreenActions(
            { fragment.releaseConflictingPressedControls(true) },
            { fragment.declineTouchscreenAutoHideWarning() },
            { fragment.acceptTouchscreenAutoHideWarningAndProceed() },
            { fragment.setGyroToJoystickConfirmationPending(false) },
            { fragment.proceedGyroToJoystickSwitchAfterConfirmation() },
            { fragment.applyUileFpsPresetAndPersist() },
            { fragment.setUileFpsPresetConfirmationPending(false) },
            { fragment.dismissAutoHideControllerWarning() },
            { fragment.closeEditor() },
            { fragment.saveCurrentProfile(it) },
            { fragment.setEditMode(it) },
            { fragment.saveSelectedElement(it) },
            { fragment.deleteSelectedElement(it) },
            { autoHide -> fragment.preferences.edit().putBoolean("auto_hide_touch_on_controller", autoHide).apply(); fragment.publishUiState() },
            { enabled -> fragment.preferences.edit().putBoolean("gyro_enabled", enabled).apply(); fragment.publishUiState() },
            { mode -> fragment.preferences.edit().putInt("gyro_mode", mode).apply(); fragment.publishUiState() },
            { enabled -> fragment.preferences.edit().putBoolean("gyro_orientation_enabled", enabled).apply(); fragment.publishUiState() },
            { fragment.toggleRequireTriggersForGyro() },
            { b -> fragment.preferences.edit().putBoolean("process_gyro_with_left_trigger", b).apply(); fragment.publishUiState() },
            { enabled -> fragment.preferences.edit().putBoolean("mouse_gyro_enabled", enabled).apply(); fragment.publishUiState() },
            { scale -> fragment.preferences.edit().putFloat("gyro_mouse_scale", scale.toFloat()).apply(); fragment.publishUiState() },
            { expanded ->
                fragment.gyroscopeExpanded = expanded
                // Collapsing the gyroscope section drops the live preview
                if (!expanded) {
                    // Expanding the section does not reattach the preview here. Reattaching
                    // happens only when onAttachGyroPreview receives a non-null view.
                    fragment.detachGyroPreview()
                }
                // Publishing comes after both the flag change and any detach, so the emitted state
                // reflects both.
                fragment.publishUiState()
            },
            { fragment.setFloatPreference("gyro_x_sensitivity", it) },
            { fragment.setFloatPreference("gyro_y_sensitivity", it) },
            { fragment.setFloatPreference("gyro_smoothing", it) },
            { fragment.setFloatPreference("gyro_deadzone", it) },
            { inv -> fragment.preferences.edit().putBoolean("invert_gyro_x", inv).apply(); fragment.publishUiState() },
            { inv -> fragment.preferences.edit().putBoolean("invert_gyro_y", inv).apply(); fragment.publishUiState() },
            { fragment.gyroPreviewView?.resetStickPosition(); fragment.gyroPreviewView?.invalidate() },
            { fragment.setFfbValueScale(it) },
            { fragment.toggleFfbAxisScaling() },
            { fragment.resetFfbScaleConfig() },
            { fragment.resetFfbAxisScaleConfig() },
            { fragment.setFfbStrengthScale(it) },
            { fragment.decreaseFfbStrength() },
            { fragment.increaseFfbStrength() },
            { fragment.decreaseFfbValueScale() },
            { fragment.increaseFfbValueScale() },
            { fragment.testFfbEffect() },
            { fragment.stopFfbEffect() },
            { index -> fragment.preferences.edit().putInt("trigger_type", index).apply(); fragment.publishUiState() },
            { expanded -> fragment.triggerTypeExpanded = expanded; fragment.publishUiState() },
            { fragment.promptImportProfile() },
            { fragment.toggleFpsCounter() },
            { fragment.toggleExtendedJoysticksOverlay() },
            { mappingId -> fragment.toggleAnalogMirror(mappingId) },
            { mappingId -> fragment.resetAnalogRotationTrim(mappingId) },
            { mappingId, angle -> fragment.setExtendedAnalogRotation(mappingId, angle) },
            { mappingId, angle -> fragment.setExtendedAnalogBindingRotation(mappingId, angle) },
            { mappingId, rangeId -> fragment.setExtendedAnalogBindingRange(mappingId, rangeId) },
            // The preview attaches with its view and detaches with null.
            onAttachGyroPreview = { view -> if (view != null) AttachGyroPreview(fragment)(view) else DetachGyroPreview(fragment)() },
            onGestureConfigChanged = SaveSelectedGestureConfig(fragment),
            onAddProfile = AddProfile(fragment),
            onEditProfile = EditProfile(fragment),
            onExportProfile = ExportProfile(fragment),
            onShowProfilePicker = ShowProfilePicker(fragment),
            onDownloadProfileList = DownloadProfileList(fragment),
            onOpenControlsEditor = OpenControlsEditor(fragment),
            onSetOverlayOpacity = SetOverlayOpacity(fragment),
            onAddGestureProfile = AddGestureProfile(fragment),
            onDuplicateGestureProfile = DuplicateSelectedGestureProfile(fragment),
            onRenameGestureProfile = RenameSelectedGestureProfile(fragment),
            onRemoveGestureProfile = RemoveSelectedGestureProfile(fragment),
            onExportGestureProfile = ExportSelectedGestureProfile(fragment),
            onImportGestureProfile = PromptImportGestureProfile(fragment),
            onShowGestureProfilePicker = ShowGestureProfilePicker(fragment),
            onToggleGestureEditor = ToggleGestureEditor(fragment),
            onShowActivatorPicker = ShowActivatorPicker(fragment),
            onToggleControllerExpanded = ToggleControllerExpanded(fragment),
            onSelectChoice = SelectChoiceDialog(fragment),
            onConfirmMultiChoice = ConfirmMultiChoiceDialog(fragment),
            onConfirmPrompt = ConfirmPromptDialog(fragment),
            onDismissDialog = { fragment.dismissDialog() },
            onRequestGyroToJoystick = { fragment.setGyroToJoystickConfirmationPending(true) },
            onRequestUileFpsPreset = { fragment.setUileFpsPresetConfirmationPending(true) },
        ), navBridge)
    }

}
