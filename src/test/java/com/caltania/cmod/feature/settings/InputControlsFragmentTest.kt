package com.caltania.cmod.feature.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import com.caltania.cmod.runtime.input.controls.ControlsProfile
import org.junit.After
import org.junit.Assert.assertEquals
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

    private val controller by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup() }
    private val activity get() = controller.get()

    @After
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        controller.destroy()
    }

    private fun import(file: File) {
        compose.onNodeWithText("Import profile").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun importsAProfileAndSelectsIt() {
        ControlsProfile(ControlsProfile.profilesDir(activity), 1, "Default").save()
        val fragment = InputControlsFragment().apply { arguments = Bundle().apply { putInt("selectedProfileId", 1) } }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        compose.onNodeWithText("Default").assertExists()

        val exported = File(activity.cacheDir, "Racing.icp").apply { writeText("""{"id":9,"name":"Racing","elements":[]}""") }
        import(exported)
        compose.onNodeWithText("Racing").assertExists()
        assertEquals(2, fragment.selectedProfileId.value)

        import(File(activity.cacheDir, "bad.icp").apply { writeText("not a profile") })
        assertEquals("Unable to import the profile", ShadowToast.getTextOfLatestToast())
        assertEquals(2, ControlsProfile.loadProfiles(activity).size)
    }
}
