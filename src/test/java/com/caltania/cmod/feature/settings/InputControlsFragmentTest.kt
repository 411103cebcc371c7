/*
 * Robolectric tests of InputControlsFragment. They cover profile import, adding, renaming and
 * picking profiles, gesture profiles, the gyroscope sliders, force feedback, and the controls
 * editor. page() saves a "Default" profile with id 1 and opens the fragment with that id selected.
 * The click(), answer() and import() helpers wrap the clicks and dialogs the tests share. After
 * each test the activity is destroyed between two drains of the main looper.
 */
package com.caltania.cmod.feature.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.caltania.cmod.runtime.input.controls.ControlsProfile
import com.caltania.cmod.runtime.input.ui.TouchGestureProfiles
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InputControlsFragmentTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The controller is kept, not just the activity, so idle() can destroy it. It is built lazily
     * on first use.
     */
    private val controller by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup() }
    private val activity get() = controller.get()

    @After
    fun idle() {
        // Drains pending work before destroy, so nothing queued runs against a destroyed activity.
        shadowOf(Looper.getMainLooper()).idle()
        controller.destroy()
        // Runs Compose's queued dispatch before the looper is reset; a dropped one stalls the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Presses "Import profile", answers the picker with the given file, then runs the import that
     * was posted to the main looper.
     */
    private fun import(file: File) {
        compose.onNodeWithText("Import profile").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(activity)

    private fun page(): InputControlsFragment {
        // The profile is written to disk before the fragment opens, so the list the fragment loads
        // already holds it. The "selectedProfileId" argument selects id 1.
        ControlsProfile(ControlsProfile.profilesDir(activity), 1, "Default").save()
        val fragment = InputControlsFragment().apply { arguments = Bundle().apply { putInt("selectedProfileId", 1) } }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /**
     * Labels such as "Add", "Edit" and "Remove" can match several nodes. onFirst takes the first
     * match, and performScrollTo brings it on screen before the click.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    private fun answer(text: String) {
        // onNode requires exactly one text field, so this fails if the dialog shows none or
        // several.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithText("OK").performClick()
    }

    @Test
    fun importsAProfileAndSelectsIt() {
        val fragment = page()
        compose.onNodeWithText("Default").assertExists()

        // The file says id 9, but the imported profile ends up selected as id 2, one past
        // Default's id 1.
        val exported = File(activity.cacheDir, "Racing.icp").apply { writeText("""{"id":9,"name":"Racing","elements":[]}""") }
        import(exported)
        compose.onNodeWithText("Racing").assertExists()
        assertEquals(2, fragment.selectedProfileId.value)

        import(File(activity.cacheDir, "bad.icp").apply { writeText("not a profile") })
        assertEquals("Unable to import the profile", ShadowToast.getTextOfLatestToast())
        assertEquals(2, ControlsProfile.loadProfiles(activity).size)
    }

    @Test
    fun addsRenamesAndPicksProfiles() {
        val fragment = page()
        click("Add")
        answer("Racing")
        assertEquals(2, fragment.selectedProfileId.value)
        // The selection is also written to the "input_controls_profile_id" preference.
        assertEquals(2, prefs.getInt("input_controls_profile_id", 0))
        click("Rename")
        answer("Rally")
        // Select opens the profile list, and picking Default goes back to id 1. The final list
        // shows the rename kept the second profile, now named "Rally".
        click("Select")
        click("Default")
        assertEquals(1, fragment.selectedProfileId.value)
        assertEquals(listOf("Default", "Rally"), ControlsProfile.loadProfiles(activity).map { it.name })
    }

    @Test
    fun gestureProfilesAreCreatedDuplicatedAndRemoved() {
        page()
        click("New gesture profile")
        answer("Aim")
        click("Duplicate")
        // The copy is named after the source with " (Copy)" appended.
        assertEquals(listOf("Aim", "Aim (Copy)"), TouchGestureProfiles.load(activity).map { it.name })
        compose.onNodeWithText("Aim (Copy)").assertExists()
        click("Remove")
        assertEquals(listOf("Aim"), TouchGestureProfiles.load(activity).map { it.name })
    }

    @Test
    fun gyroscopeSlidersStoreTheSessionsFractionsAndThePreviewLivesWithTheSection() {
        val fragment = page()
        click("Gyroscope settings")
        // The X slider has no text of its own, so it is found by its 1..300 range. Setting it to
        // 150.4 shows "150%" and stores 1.5, the percent as a fraction.
        compose.onAllNodes(SemanticsMatcher("X slider") { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == 1f..300f })
            .onFirst().performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(150.4f) }
        // The preview view exists only while the gyroscope section is open. Clicking the heading
        // again closes the section and clears it.
        assertNotNull(fragment.gyroPreviewView)
        assertEquals(1.5f, prefs.getFloat("gyro_x_sensitivity", 0f))
        compose.onNodeWithText("X sensitivity: 150%").assertExists()
        click("Gyroscope settings")
        compose.waitForIdle()
        assertNull(fragment.gyroPreviewView)
    }

    @Test
    fun forceFeedbackStaysInRangeAndRumblesTheDevice() {
        val fragment = page()
        click("+")
        // One "+" step moves the scale from 1.0 to 1.1. Asking for 5 through setFfbStrengthScale
        // is held at 2, and Reset brings the scale back to 1.
        assertEquals(1.1f, prefs.getFloat("ffb_strength_scale", 0f))
        fragment.setFfbStrengthScale(5f)
        assertEquals(2f, prefs.getFloat("ffb_strength_scale", 0f))
        // The shadow vibrator reports whether a vibration is running, which is how the Vibrate and
        // Stop buttons are checked.
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        click("Vibrate")
        assertTrue(vibrator.isVibrating)
        click("Stop")
        assertFalse(vibrator.isVibrating)
        click("Reset")
        assertEquals(1f, fragment.screenState.ffbStrengthScale)
    }

    @Test
    fun controlsEditorReleasesADoubledBinding() {
        val fragment = page()
        click("Controls editor")
        click("Edit")
        click("Add")
        // Index -1 adds a BUTTON bound to "A". Saving element 0 as a STICK with the same binding
        // raises the warning. Once the editor saves, element 0 is the STICK with "A" and element 1
        // is the BUTTON with an empty binding.
        fragment.saveSelectedElement(ControlElement(-1, "BUTTON", "A", 1f))
        fragment.saveSelectedElement(ControlElement(0, "STICK", "A", 1f))
        compose.onNodeWithText("Another control has the same binding. It will be released there.").assertExists()
        compose.onNodeWithText("OK").performClick()
        click("Edit")
        compose.onNodeWithText("Save").performClick()
        // The saved elements are re-parsed from their JSON text to read each element's type and
        // binding.
        val elements = JSONArray(ControlsProfile.load(ControlsProfile.loadProfiles(activity).single().file).elements.toString())
        assertEquals(listOf("STICK" to "A", "BUTTON" to ""), (0 until 2).map { elements.getJSONObject(it).run { getString("type") to getString("binding") } })
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Input profiles").assertExists()
    }

    @Test
    fun controlsEditorKeepsATypedBindingWhenTheTypeChanges() {
        val fragment = page()
        click("Controls editor")
        click("Edit")
        click("Add")
        // "1. BUTTON " is the first element's row. A binding typed before the type switches to
        // STICK must still be there after Save.
        click("1. BUTTON ")
        compose.onNodeWithText("Binding").performTextReplacement("B")
        click("STICK")
        click("Save")
        assertEquals(listOf("STICK" to "B"), fragment.screenState.editorElements.map { it.type to it.binding })
    }
}
