/*
 * Backs the Input controls settings page: all page state lives in this fragment, and each action
 * writes the default preferences, the profile files or a private field and then calls
 * publishUiState, which rebuilds one immutable InputControlsScreenState that the Compose content
 * reads. Only one dialog is open at a time, and its answers come back through the choice,
 * multi-choice and prompt handlers, which act on the dialog's kind. It also drives hardware for
 * previews, a gyroscope listener moving a stick on a shown view and a one-shot vibration test,
 * both released in onDestroyView. Opened with an editor argument, the page shows that editor and
 * removes itself when the editor closes.
 */
package com.caltania.cmod.feature.settings

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.InputDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.caltania.cmod.R
import com.caltania.cmod.runtime.content.Downloader
import com.caltania.cmod.runtime.input.ControllerHelper
import com.caltania.cmod.runtime.input.controls.ControlsProfile
import com.caltania.cmod.runtime.input.ui.InputControlsView
import com.caltania.cmod.runtime.input.ui.TouchGestureConfig
import com.caltania.cmod.runtime.input.ui.TouchGestureProfile
import com.caltania.cmod.runtime.input.ui.TouchGestureProfiles
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * The Input controls settings page: the controls profiles (the one selected first comes from the
 * "selectedProfileId" argument) and their editor, the gesture profiles, the gyroscope, force
 * feedback and the controllers. Settings are kept in the app's default preferences, where the
 * in-game session reads them.
 */
class InputControlsFragment : Fragment() {
    /**
     * Re-read from storage on every publishUiState call.
     */
    val profiles = mutableStateOf<List<ControlsProfile>>(emptyList())
    /**
     * Matched against profile ids by selectedProfile; an id no profile has leaves nothing
     * selected.
     */
    val selectedProfileId = mutableStateOf(0)

    /**
     * Only publishUiState replaces it, so a change to any field or preference is not shown until
     * that runs.
     */
    var screenState by mutableStateOf(InputControlsScreenState())
        private set

    val preferences: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(requireContext())

    /**
     * Copied into the screen state only on the next publishUiState, so setting them alone changes
     * nothing on screen.
     */
    var gyroscopeExpanded = false
    var triggerTypeExpanded = false
    /**
     * The view the gyroscope preview drives; non-null exactly while attachGyroPreview's
     * registration is in place.
     */
    var gyroPreviewView: InputControlsView? = null
        private set

    /**
     * These private fields feed screenState too; each handler that changes one calls
     * publishUiState afterwards.
     */
    private var gestureProfiles: List<TouchGestureProfile> = emptyList()
    private var gestureEditorOpen = false
    private var editorProfile: ControlsProfile? = null
    private var editMode = false
    private var dialog: InputDialog? = null
    /**
     * The list from the last successful fetch; the indices of the download dialog's items point
     * into it.
     */
    private var remoteProfiles: List<JSONObject> = emptyList()
    /**
     * Keys of the controllers whose rows are expanded; kept across publishUiState calls.
     */
    private val expandedControllers = mutableSetOf<String>()
    private var touchscreenAutoHideWarning = false
    private var gyroToJoystickPending = false
    private var uileFpsPresetPending = false
    private var conflictingControls = false
    /**
     * Index of the element saved last, -1 before any save; releaseConflictingPressedControls keeps
     * this one's binding.
     */
    private var conflictIndex = -1
    /**
     * Kept so the running test vibration can be cancelled.
     */
    private var ffbVibrator: Vibrator? = null

    /**
     * Launchers are registered at construction, as the activity result API requires; a cancelled
     * pick gives null and is ignored.
     */
    private val pickProfile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importProfile(uri)
    }
    private val pickGestureProfile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importGestureProfile(uri)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A caller's profile wins over the one chosen here before.
        selectedProfileId.value = arguments?.getInt("selectedProfileId")?.takeIf { it > 0 } ?: preferences.getInt(PREF_PROFILE, 0)
        // Runs before the editors open because openControlsEditor looks up the selected profile in
        // profiles.value, which publishUiState fills.
        publishUiState()
        if (arguments?.getBoolean(ARG_OPEN_EDITOR) == true) openControlsEditor()
        // gestureEditorOpen starts false, so this toggle opens the gesture editor.
        if (arguments?.getBoolean(ARG_OPEN_GESTURE_EDITOR) == true) toggleGestureEditor()
        return ComposeView(requireContext()).apply {
            // Opened over the in-game session, the page covers it.
            if (openedForEditor()) setBackgroundColor(EDITOR_BACKGROUND)
            setContent { InputControlsContent(this@InputControlsFragment)() }
        }
    }

    /**
     * True when either editor flag is set; without arguments it is false.
     */
    private fun openedForEditor() = arguments?.run { getBoolean(ARG_OPEN_EDITOR) || getBoolean(ARG_OPEN_GESTURE_EDITOR) } == true

    /** Opened for one editor (from the in-game session), closing it closes the page. */
    private fun closeIfOpenedForEditor(): Boolean {
        if (!openedForEditor()) return false
        // commit schedules the removal; the caller returns at once without touching the editor
        // state.
        parentFragmentManager.beginTransaction().remove(this).commit()
        return true
    }

    override fun onDestroyView() {
        // The sensor listener and any test vibration are stopped before the view goes, so neither
        // outlives the page.
        detachGyroPreview()
        stopFfbEffect()
        super.onDestroyView()
    }

    /** Re-reads the saved profiles and settings into [screenState]. */
    fun publishUiState() {
        val context = requireContext()
        val p = preferences
        profiles.value = ControlsProfile.loadProfiles(context)
        gestureProfiles = TouchGestureProfiles.load(context)
        // The gesture index is stored as a position in the list; the editor counts as open only if
        // that position holds a profile, and otherwise a default config is shown.
        val gestureIndex = p.getInt(PREF_GESTURE_PROFILE, 0)
        // Fractions become percents here: an opacity of 0.6 shows as 60 and a deadzone of 0.05 as
        // 5. The controller warning shows only while auto-hide is on, a controller is connected
        // and the warning was never dismissed. gyroMouseScale and the two force feedback scales
        // are passed on unconverted.
        screenState = InputControlsScreenState(
            profiles = profiles.value,
            selectedProfileId = selectedProfileId.value,
            overlayOpacity = (p.getFloat(PREF_OVERLAY_OPACITY, 0.6f) * 100).roundToInt(),
            autoHideTouchOnController = p.getBoolean(PREF_AUTO_HIDE, false),
            autoHideControllerWarning = p.getBoolean(PREF_AUTO_HIDE, false) && ControllerHelper.isControllerConnected() &&
                !p.getBoolean(PREF_AUTO_HIDE_WARNING_DISMISSED, false),
            fpsCounter = p.getBoolean(PREF_FPS_COUNTER, false),
            extendedJoysticksOverlay = p.getBoolean(PREF_EXTENDED_JOYSTICKS, false),
            analogMappings = (0 until ANALOG_MAPPINGS).map {
                // ANALOG_MAPPINGS is 2, so keys analog_0_… and analog_1_… are read.
                AnalogMapping(
                    p.getBoolean("analog_${it}_mirror", false),
                    p.getInt("analog_${it}_rotation", 0),
                    p.getInt("analog_${it}_binding_rotation", 0),
                    p.getInt("analog_${it}_binding_range", 0),
                )
            },
            gyroEnabled = p.getBoolean("gyro_enabled", false),
            gyroMode = p.getInt("gyro_mode", 0),
            gyroOrientationEnabled = p.getBoolean("gyro_orientation_enabled", false),
            requireTriggersForGyro = p.getBoolean(PREF_REQUIRE_TRIGGERS, false),
            processGyroWithLeftTrigger = p.getBoolean("process_gyro_with_left_trigger", false),
            mouseGyroEnabled = p.getBoolean("mouse_gyro_enabled", false),
            gyroMouseScale = p.getFloat("gyro_mouse_scale", 1f),
            gyroActivator = p.getInt(PREF_GYRO_ACTIVATOR, 0),
            gyroscopeExpanded = gyroscopeExpanded,
            // Stored as the session reads them, a fraction; shown as a percent.
            gyroXSensitivity = (p.getFloat("gyro_x_sensitivity", 1f) * 100).roundToInt(),
            gyroYSensitivity = (p.getFloat("gyro_y_sensitivity", 1f) * 100).roundToInt(),
            gyroSmoothing = (p.getFloat("gyro_smoothing", 0.5f) * 100).roundToInt(),
            gyroDeadzone = (p.getFloat("gyro_deadzone", 0.05f) * 100).roundToInt(),
            invertGyroX = p.getBoolean("invert_gyro_x", false),
            invertGyroY = p.getBoolean("invert_gyro_y", false),
            ffbValueScale = p.getFloat(PREF_FFB_VALUE_SCALE, 1f),
            ffbStrengthScale = p.getFloat(PREF_FFB_STRENGTH_SCALE, 1f),
            ffbAxisScaling = p.getBoolean(PREF_FFB_AXIS_SCALING, false),
            triggerType = p.getInt("trigger_type", 0),
            triggerTypeExpanded = triggerTypeExpanded,
            controllers = controllers(),
            expandedControllers = expandedControllers.toSet(),
            gestureProfiles = gestureProfiles,
            selectedGestureProfile = gestureIndex,
            gestureEditorOpen = gestureEditorOpen && gestureProfiles.getOrNull(gestureIndex) != null,
            selectedGestureConfig = gestureProfiles.getOrNull(gestureIndex)?.config ?: TouchGestureConfig(),
            editorProfile = editorProfile,
            editorElements = editorProfile?.elements?.let { a -> (0 until a.length()).map { ControlElement.from(a.getJSONObject(it)) } }.orEmpty(),
            editMode = editMode,
            dialog = dialog,
            touchscreenAutoHideWarning = touchscreenAutoHideWarning,
            gyroToJoystickConfirmationPending = gyroToJoystickPending,
            uileFpsPresetConfirmationPending = uileFpsPresetPending,
            conflictingControls = conflictingControls,
        )
    }

    private fun controllers(): List<ControllerInfo> =
        InputDevice.getDeviceIds().toList().mapNotNull { InputDevice.getDevice(it) }
            .filter { !it.isVirtual && it.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD }
            .map { ControllerInfo(it.descriptor, it.name, it.vibrator.hasVibrator()) }

    private fun selectedProfile(): ControlsProfile? = profiles.value.firstOrNull { it.id == selectedProfileId.value }

    private fun selectProfile(id: Int) {
        // The choice is saved so it is restored the next time the page opens without a
        // selectedProfileId argument.
        selectedProfileId.value = id
        preferences.edit().putInt(PREF_PROFILE, id).apply()
        publishUiState()
    }

    private fun showDialog(kind: DialogKind, title: String, items: List<String> = emptyList(), text: String = "") {
        // A new dialog replaces any dialog already open.
        dialog = InputDialog(kind, title, items, text)
        publishUiState()
    }

    fun dismissDialog() {
        dialog = null
        publishUiState()
    }

    // Profiles

    fun promptImportProfile() {
        // Any file type is offered; ControlsProfile.import decides whether the content is a
        // profile.
        pickProfile.launch(arrayOf("*/*"))
    }

    fun importProfile(uri: Uri) {
        val context = requireContext()
        // Any failure, a missing stream included, gives null and a toast; on success the imported
        // profile becomes the selected one.
        val profile = runCatching { context.contentResolver.openInputStream(uri)!!.use { ControlsProfile.import(context, it) } }.getOrNull()
        if (profile == null) {
            WinToast.show(context, R.string.input_controls_editor_unable_to_import)
            return
        }
        selectProfile(profile.id)
    }

    /** Writes the selected profile into the app's export folder and says where. */
    fun exportProfile() {
        val profile = selectedProfile() ?: return
        // Falls back to the internal files folder when there is no external files folder.
        val file = profile.export(requireContext().getExternalFilesDir(null) ?: requireContext().filesDir)
        WinToast.show(requireContext(), getString(R.string.input_controls_editor_profile_exported_to, file.path))
    }

    /**
     * The NEW_PROFILE prompt is answered in confirmPromptDialog.
     */
    fun addProfile() = showDialog(DialogKind.NEW_PROFILE, getString(R.string.input_controls_editor_profile_name))

    fun editProfile() {
        val profile = selectedProfile() ?: return WinToast.show(requireContext(), R.string.input_controls_editor_no_profile_selected)
        showDialog(DialogKind.EDIT_PROFILE, getString(R.string.input_controls_editor_profile_name), text = profile.name)
    }

    /**
     * The items keep the order of profiles.value, so the index picked maps back to the same
     * profile in selectChoiceDialog.
     */
    fun showProfilePicker() =
        showDialog(DialogKind.PROFILE_PICKER, getString(R.string.input_controls_editor_select_profile), profiles.value.map { it.name })

    /** Fetches the remote profile list (its URL is a setting) and offers its profiles to download. */
    fun downloadProfileList() {
        val url = preferences.getString(PREF_PROFILES_URL, "").orEmpty()
        // The coroutine belongs to the view's lifecycle and is cancelled with the view.
        viewLifecycleOwner.lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) {
                runCatching {
                    val array = JSONArray(Downloader.downloadString(url))
                    (0 until array.length()).map { array.getJSONObject(it) }
                }.getOrNull()
            }
            // A download or parse failure only shows a toast; remoteProfiles keeps its earlier
            // value.
            if (list == null) {
                WinToast.show(requireContext(), R.string.input_controls_editor_unable_to_load_list)
                return@launch
            }
            // Stored before the dialog opens so the indices it returns match this list.
            remoteProfiles = list
            showDialog(DialogKind.DOWNLOAD_LIST, getString(R.string.input_controls_editor_download_profile), list.map { it.optString("name") })
        }
    }

    // Dialog answers

    fun selectChoiceDialog(index: Int) {
        // The kind is read before the dialog is cleared, since clearing loses it.
        val kind = dialog?.kind
        dialog = null
        when (kind) {
            // An index with no profile is ignored.
            DialogKind.PROFILE_PICKER -> profiles.value.getOrNull(index)?.let { selectProfile(it.id) }
            // The index is stored as it is; publishUiState later resolves it against the gesture
            // list.
            DialogKind.GESTURE_PICKER -> preferences.edit().putInt(PREF_GESTURE_PROFILE, index).apply()
            DialogKind.ACTIVATOR_PICKER -> preferences.edit().putInt(PREF_GYRO_ACTIVATOR, index).apply()
            else -> Unit
        }
        publishUiState()
    }

    /** Downloads the chosen remote profiles and imports each. */
    fun confirmMultiChoiceDialog(indices: Set<Int>) {
        // Indices are downloaded in ascending order, and those beyond the list are dropped.
        val chosen = indices.sorted().mapNotNull { remoteProfiles.getOrNull(it) }
        dialog = null
        // The dialog closes at once; the downloads continue in the background.
        publishUiState()
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            val imported = withContext(Dispatchers.IO) {
                // Each profile is downloaded and imported on its own, so one failure skips that
                // profile only.
                chosen.mapNotNull { runCatching { ControlsProfile.import(context, Downloader.downloadString(it.getString("url")).byteInputStream()) }.getOrNull() }
            }
            // The toast shows if any chosen profile failed.
            if (imported.size < chosen.size) WinToast.show(context, R.string.input_controls_editor_unable_to_import)
            // The last profile imported is selected: choosing three with two succeeding selects
            // the later of those two. With none imported the page is just republished.
            imported.lastOrNull()?.let { selectProfile(it.id) } ?: publishUiState()
        }
    }

    fun confirmPromptDialog(text: String) {
        val kind = dialog?.kind
        dialog = null
        val name = text.trim()
        // A blank answer only closes the dialog; nothing is created or renamed.
        if (name.isEmpty()) return publishUiState()
        val context = requireContext()
        when (kind) {
            DialogKind.NEW_PROFILE -> {
                // The new id is one past the highest: ids 1, 2 and 5 give 6, and no profiles give
                // 1.
                val id = (profiles.value.maxOfOrNull { it.id } ?: 0) + 1
                ControlsProfile(ControlsProfile.profilesDir(context), id, name).save()
                selectedProfileId.value = id
                preferences.edit().putInt(PREF_PROFILE, id).apply()
            }
            // A rename with no selected profile does nothing.
            DialogKind.EDIT_PROFILE -> selectedProfile()?.apply { this.name = name }?.save()
            DialogKind.NEW_GESTURE_PROFILE -> {
                TouchGestureProfiles.create(context, name)
                // The selection is set to the number of profiles read before the creation, one
                // past the old last index.
                preferences.edit().putInt(PREF_GESTURE_PROFILE, gestureProfiles.size).apply()
            }
            DialogKind.RENAME_GESTURE_PROFILE -> selectedGestureProfile()?.let { it.name = name; TouchGestureProfiles.save(context, it) }
            else -> Unit
        }
        publishUiState()
    }

    // Controls editor

    /** Opens the editor on the selected profile; with the on-screen controls hidden by a controller, it warns first. */
    fun openControlsEditor() {
        // The editor opens on the selected profile only; with none a toast shows instead.
        if (selectedProfile() == null) return WinToast.show(requireContext(), R.string.input_controls_editor_no_profile_selected)
        if (preferences.getBoolean(PREF_AUTO_HIDE, false) && ControllerHelper.isControllerConnected()) {
            // While auto-hide is on and a controller is connected, the editor stays closed until
            // the warning is accepted.
            touchscreenAutoHideWarning = true
            publishUiState()
            return
        }
        editorProfile = selectedProfile()
        editMode = false
        publishUiState()
    }

    /**
     * Declining closes the warning and leaves the editor closed.
     */
    fun declineTouchscreenAutoHideWarning() {
        touchscreenAutoHideWarning = false
        publishUiState()
    }

    fun acceptTouchscreenAutoHideWarningAndProceed() {
        touchscreenAutoHideWarning = false
        // Opens the editor without repeating the checks; if the selected profile is gone by now,
        // editorProfile is null.
        editorProfile = selectedProfile()
        editMode = false
        publishUiState()
    }

    fun closeEditor() {
        // When the page was opened just for this editor, the page is removed instead.
        if (closeIfOpenedForEditor()) return
        editorProfile = null
        conflictingControls = false
        publishUiState()
    }

    fun setEditMode(enabled: Boolean) {
        editMode = enabled
        publishUiState()
    }

    fun saveCurrentProfile(name: String) {
        val profile = editorProfile ?: return
        // A blank name keeps the old name; the profile is saved either way.
        if (name.isNotBlank()) profile.name = name.trim()
        profile.save()
        publishUiState()
    }

    /**
     * Writes [element] over the one at its index, or adds it when the index is -1. A binding
     * another element already has is a conflict, which [releaseConflictingPressedControls] settles.
     */
    fun saveSelectedElement(element: ControlElement) {
        // Without an open editor nothing happens.
        val elements = editorProfile?.elements ?: return
        // A new element starts from x and y 0.5; an existing one keeps its position and gets the
        // new type, binding and scale.
        val json = (elements.optJSONObject(element.index) ?: JSONObject().put("x", 0.5).put("y", 0.5)).apply {
            put("type", element.type).put("binding", element.binding).put("scale", element.scale.toDouble())
        }
        // An index outside the list becomes the list's length, so put appends: with three
        // elements, index -1 gives 3.
        conflictIndex = if (element.index in 0 until elements.length()) element.index else elements.length()
        elements.put(conflictIndex, json)
        // The count includes the element just saved, so any other element with the same binding
        // makes it above 1; an empty binding never conflicts.
        conflictingControls = element.binding.isNotEmpty() &&
            (0 until elements.length()).count { elements.getJSONObject(it).optString("binding") == element.binding } > 1
        publishUiState()
    }

    fun deleteSelectedElement(index: Int) {
        // Later elements shift down one index; the conflict flag is cleared.
        editorProfile?.elements?.remove(index)
        conflictingControls = false
        publishUiState()
    }

    /** The element saved last keeps its binding; every other element that has it loses it. */
    fun releaseConflictingPressedControls(release: Boolean) {
        val elements = editorProfile?.elements
        // With release false, or no valid conflictIndex, only the flag is cleared. Example:
        // elements 0 and 2 bound alike with conflictIndex 2, so element 0's binding becomes empty.
        if (release && elements != null && conflictIndex in 0 until elements.length()) {
            val binding = elements.getJSONObject(conflictIndex).optString("binding")
            (0 until elements.length()).filter { it != conflictIndex }.map { elements.getJSONObject(it) }
                .filter { it.optString("binding") == binding }.forEach { it.put("binding", "") }
        }
        conflictingControls = false
        publishUiState()
    }

    fun setOverlayOpacity(percent: Int) {
        // A slider at 75 is stored as 0.75.
        preferences.edit().putFloat(PREF_OVERLAY_OPACITY, percent / 100f).apply()
        publishUiState()
    }

    fun dismissAutoHideControllerWarning() {
        // Saved for good, so the warning stays hidden on later visits too.
        preferences.edit().putBoolean(PREF_AUTO_HIDE_WARNING_DISMISSED, true).apply()
        publishUiState()
    }

    fun toggleFpsCounter() = toggle(PREF_FPS_COUNTER)

    fun toggleExtendedJoysticksOverlay() = toggle(PREF_EXTENDED_JOYSTICKS)

    private fun toggle(key: String) {
        // A missing key reads as false, so the first toggle stores true.
        preferences.edit().putBoolean(key, !preferences.getBoolean(key, false)).apply()
        publishUiState()
    }

    /**
     * Each analog mapping has its own set of keys, as publishUiState reads them.
     */
    fun toggleAnalogMirror(mappingId: Int) = toggle("analog_${mappingId}_mirror")

    /**
     * Resetting stores rotation 0.
     */
    fun resetAnalogRotationTrim(mappingId: Int) = setExtendedAnalogRotation(mappingId, 0)

    fun setExtendedAnalogRotation(mappingId: Int, angle: Int) {
        preferences.edit().putInt("analog_${mappingId}_rotation", angle).apply()
        publishUiState()
    }

    fun setExtendedAnalogBindingRotation(mappingId: Int, angle: Int) {
        preferences.edit().putInt("analog_${mappingId}_binding_rotation", angle).apply()
        publishUiState()
    }

    fun setExtendedAnalogBindingRange(mappingId: Int, rangeId: Int) {
        preferences.edit().putInt("analog_${mappingId}_binding_range", rangeId).apply()
        publishUiState()
    }

    fun toggleControllerExpanded(key: String) {
        // remove returns false when the key was absent, and then it is added, so each call flips
        // the row.
        if (!expandedControllers.remove(key)) expandedControllers.add(key)
        publishUiState()
    }

    // Gestures

    private fun selectedGestureProfile(): TouchGestureProfile? = gestureProfiles.getOrNull(preferences.getInt(PREF_GESTURE_PROFILE, 0))

    /**
     * Answered in confirmPromptDialog as NEW_GESTURE_PROFILE.
     */
    fun addGestureProfile() = showDialog(DialogKind.NEW_GESTURE_PROFILE, getString(R.string.gesture_profile_new))

    fun duplicateSelectedGestureProfile() {
        val profile = selectedGestureProfile() ?: return
        // The copy's name is the original's name followed by the localized copy label in
        // parentheses.
        TouchGestureProfiles.create(requireContext(), "${profile.name} (${getString(R.string.common_ui_copy)})")
        // As with a new profile, the selection becomes the count of profiles read before the
        // creation.
        preferences.edit().putInt(PREF_GESTURE_PROFILE, gestureProfiles.size).apply()
        publishUiState()
    }

    fun renameSelectedGestureProfile() {
        val profile = selectedGestureProfile() ?: return
        showDialog(DialogKind.RENAME_GESTURE_PROFILE, getString(R.string.common_ui_rename), text = profile.name)
    }

    fun removeSelectedGestureProfile() {
        val profile = selectedGestureProfile() ?: return
        TouchGestureProfiles.remove(requireContext(), profile)
        // The selection goes back to the first position once the profile is removed.
        preferences.edit().putInt(PREF_GESTURE_PROFILE, 0).apply()
        publishUiState()
    }

    fun exportSelectedGestureProfile() {
        val profile = selectedGestureProfile() ?: return
        // Falls back to the internal files folder when there is no external files folder.
        val file = TouchGestureProfiles.export(profile, requireContext().getExternalFilesDir(null) ?: requireContext().filesDir)
        WinToast.show(requireContext(), getString(R.string.input_controls_editor_profile_exported_to, file.path))
    }

    fun promptImportGestureProfile() {
        pickGestureProfile.launch(arrayOf("*/*"))
    }

    private fun importGestureProfile(uri: Uri) {
        val context = requireContext()
        val text = runCatching { context.contentResolver.openInputStream(uri)!!.use { it.bufferedReader().readText() } }.getOrNull()
        // Failing to read the file and failing to import its text both end in the same toast.
        if (text == null || runCatching { TouchGestureProfiles.import(context, text) }.isFailure) {
            WinToast.show(context, R.string.input_controls_editor_unable_to_import)
            return
        }
        // The selection becomes the count read before the import, one past the old last index.
        preferences.edit().putInt(PREF_GESTURE_PROFILE, gestureProfiles.size).apply()
        publishUiState()
    }

    fun showGestureProfilePicker() =
        showDialog(DialogKind.GESTURE_PICKER, getString(R.string.session_gesture_profile_section), gestureProfiles.map { it.name })

    fun saveSelectedGestureConfig(config: TouchGestureConfig) {
        // Without a selected gesture profile nothing is saved.
        val profile = selectedGestureProfile() ?: return
        profile.config = config
        TouchGestureProfiles.save(requireContext(), profile)
        publishUiState()
    }

    fun toggleGestureEditor() {
        // Closing the editor of a page opened only for it removes the page; opening never does.
        if (gestureEditorOpen && closeIfOpenedForEditor()) return
        gestureEditorOpen = !gestureEditorOpen
        publishUiState()
    }

    // Gyroscope

    /** Stores a slider's percent as the fraction the session reads. */
    fun setFloatPreference(key: String, percent: Int) {
        // A slider at 150 is stored as 1.5.
        preferences.edit().putFloat(key, percent / 100f).apply()
        publishUiState()
    }

    fun toggleRequireTriggersForGyro() = toggle(PREF_REQUIRE_TRIGGERS)

    fun showActivatorPicker() =
        showDialog(DialogKind.ACTIVATOR_PICKER, getString(R.string.session_gyroscope_activator), GYRO_ACTIVATORS)

    fun setGyroToJoystickConfirmationPending(pending: Boolean) {
        // Only raises or clears the confirmation flag;
        // proceedGyroToJoystickSwitchAfterConfirmation does the switch.
        gyroToJoystickPending = pending
        publishUiState()
    }

    /** The gyroscope drives the stick again instead of the mouse. */
    fun proceedGyroToJoystickSwitchAfterConfirmation() {
        gyroToJoystickPending = false
        // Both the mouse mode flag and the gyroscope mode go back to their defaults.
        preferences.edit().putBoolean("mouse_gyro_enabled", false).putInt("gyro_mode", 0).apply()
        publishUiState()
    }

    fun setUileFpsPresetConfirmationPending(pending: Boolean) {
        // Only raises or clears the confirmation flag; applyUileFpsPresetAndPersist writes the
        // preset.
        uileFpsPresetPending = pending
        publishUiState()
    }

    /** The shooter preset: the gyroscope on, moving the mouse while the left trigger is held. */
    fun applyUileFpsPresetAndPersist() {
        uileFpsPresetPending = false
        // Other gyroscope settings, such as the sensitivities, keep their values.
        preferences.edit().putBoolean("gyro_enabled", true).putBoolean("mouse_gyro_enabled", true)
            .putBoolean("process_gyro_with_left_trigger", true).apply()
        publishUiState()
    }

    /**
     * screenState is read on each event, so slider changes take effect without registering the
     * listener again.
     */
    private val gyroListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val view = gyroPreviewView ?: return
            val s = screenState
            // Each axis is zeroed separately while its rate is within the deadzone: at 5 the
            // deadzone is 0.05 rad/s, so 0.04 becomes 0 and 0.5 passes.
            val dead = s.gyroDeadzone / 100f
            // The sensor's second value feeds the stick's horizontal axis and its first the
            // vertical.
            val dx = event.values[1].takeIf { kotlin.math.abs(it) > dead } ?: 0f
            val dy = event.values[0].takeIf { kotlin.math.abs(it) > dead } ?: 0f
            // A rate of 0.5 at sensitivity 100 moves the stick 0.5 × 1 × 0.02 = 0.01; an inverted
            // axis flips the sign.
            view.moveStick(
                dx * s.gyroXSensitivity / 100f * GYRO_PREVIEW_STEP * (if (s.invertGyroX) -1 else 1),
                dy * s.gyroYSensitivity / 100f * GYRO_PREVIEW_STEP * (if (s.invertGyroY) -1 else 1),
            )
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    /** Shows the live gyroscope on [view]'s stick. */
    fun attachGyroPreview(view: InputControlsView) {
        // Attaching the same view again returns early, so the listener is never registered twice.
        if (gyroPreviewView === view) return
        detachGyroPreview()
        gyroPreviewView = view
        val sensors = requireContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // On a device without a gyroscope nothing is registered, but the view is still kept.
        sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let { sensors.registerListener(gyroListener, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun detachGyroPreview() {
        // context may be null here, and then unregistering is skipped.
        if (gyroPreviewView == null) return
        gyroPreviewView = null
        (context?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.unregisterListener(gyroListener)
    }

    // Force feedback

    private fun setFfb(key: String, value: Float) {
        // Values are rounded to tenths and clamped to 0.0–2.0: 1.26 is stored as 1.3 and 2.5 as
        // 2.0.
        preferences.edit().putFloat(key, (value * 10).roundToInt().coerceIn(0, 20) / 10f).apply()
        publishUiState()
    }

    fun setFfbValueScale(scale: Float) = setFfb(PREF_FFB_VALUE_SCALE, scale)

    fun setFfbStrengthScale(scale: Float) = setFfb(PREF_FFB_STRENGTH_SCALE, scale)

    /**
     * Steps of 0.1 from the shown value, clamped by setFfb: 1.0 becomes 0.9.
     */
    fun decreaseFfbStrength() = setFfb(PREF_FFB_STRENGTH_SCALE, screenState.ffbStrengthScale - 0.1f)

    fun increaseFfbStrength() = setFfb(PREF_FFB_STRENGTH_SCALE, screenState.ffbStrengthScale + 0.1f)

    fun decreaseFfbValueScale() = setFfb(PREF_FFB_VALUE_SCALE, screenState.ffbValueScale - 0.1f)

    fun increaseFfbValueScale() = setFfb(PREF_FFB_VALUE_SCALE, screenState.ffbValueScale + 0.1f)

    fun toggleFfbAxisScaling() = toggle(PREF_FFB_AXIS_SCALING)

    fun resetFfbScaleConfig() {
        // With the keys removed, publishUiState shows the default scales of 1 again.
        preferences.edit().remove(PREF_FFB_VALUE_SCALE).remove(PREF_FFB_STRENGTH_SCALE).apply()
        publishUiState()
    }

    fun resetFfbAxisScaleConfig() {
        // With the key removed, axis scaling reads as off.
        preferences.edit().remove(PREF_FFB_AXIS_SCALING).apply()
        publishUiState()
    }

    /** Rumbles the first controller that has a motor, else the device, at the scaled strength. */
    fun testFfbEffect() {
        // Any earlier test vibration is cancelled first.
        stopFfbEffect()
        // The first non-virtual input device with a vibrator is used; failing that, the device's
        // own vibrator; with neither nothing happens.
        val controller = InputDevice.getDeviceIds().toList().mapNotNull { InputDevice.getDevice(it) }
            .firstOrNull { !it.isVirtual && it.vibrator.hasVibrator() }?.vibrator
        val vibrator = controller ?: requireContext().getSystemService(Vibrator::class.java) ?: return
        // The amplitude is 255 times both scales, kept within 1–255 as a one-shot effect needs:
        // 1.0 and 0.5 give 128, and a scale of 0 still gives 1.
        val amplitude = (255 * screenState.ffbStrengthScale * screenState.ffbValueScale).roundToInt().coerceIn(1, 255)
        vibrator.vibrate(VibrationEffect.createOneShot(FFB_TEST_MS, amplitude))
        // Kept so stopFfbEffect can cancel it early.
        ffbVibrator = vibrator
    }

    fun stopFfbEffect() {
        ffbVibrator?.cancel()
        ffbVibrator = null
    }

    companion object {
        /**
         * Boolean arguments that open the page straight into one editor.
         */
        const val ARG_OPEN_EDITOR = "open_controls_editor"
        const val ARG_OPEN_GESTURE_EDITOR = "open_gesture_editor"

        /** The keys the in-game session shares. */
        const val PREF_PROFILE = "input_controls_profile_id"
        /**
         * Index of the selected gesture profile in the loaded list.
         */
        const val PREF_GESTURE_PROFILE = "gesture_profile"
        const val PREF_OVERLAY_OPACITY = "overlay_opacity"
        const val PREF_FPS_COUNTER = "fps_monitor"
        const val PREF_GYRO_ACTIVATOR = "gyro_activator"

        /**
         * While on, the on-screen controls hide when a controller is connected, and
         * openControlsEditor warns before opening.
         */
        const val PREF_AUTO_HIDE = "auto_hide_touch_on_controller"
        const val PREF_AUTO_HIDE_WARNING_DISMISSED = "auto_hide_controller_warning_dismissed"
        const val PREF_EXTENDED_JOYSTICKS = "extended_joysticks_overlay"
        const val PREF_REQUIRE_TRIGGERS = "require_triggers_for_gyro"
        /**
         * Both force feedback scales are stored as tenths between 0 and 2; see setFfb.
         */
        const val PREF_FFB_VALUE_SCALE = "ffb_value_scale"
        const val PREF_FFB_STRENGTH_SCALE = "ffb_strength_scale"
        const val PREF_FFB_AXIS_SCALING = "ffb_axis_scaling"

        /** Setting (default SharedPreferences) holding the URL of the remote profile list. */
        const val PREF_PROFILES_URL = "input_profiles_url"

        /**
         * Count of analog mapping key sets that publishUiState reads, numbered from 0.
         */
        const val ANALOG_MAPPINGS = 2
        /**
         * Background set on the view when the page is opened for an editor.
         */
        private const val EDITOR_BACKGROUND = 0xFF11111C.toInt()
        /**
         * Length of the test vibration in milliseconds.
         */
        private const val FFB_TEST_MS = 500L
        /**
         * Factor from the scaled gyroscope rate to the preview stick's movement.
         */
        private const val GYRO_PREVIEW_STEP = 0.02f

        /** The controller buttons that can switch the gyroscope on. */
        private val GYRO_ACTIVATORS = listOf("L1", "R1", "L2", "R2", "L3", "R3")
    }
}
