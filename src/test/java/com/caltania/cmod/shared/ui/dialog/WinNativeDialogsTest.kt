package com.caltania.cmod.shared.ui.dialog

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.caltania.cmod.shared.ui.toast.WinToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WinNativeDialogsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    @Test
    fun promptHandsTheEnteredTextOnAfterClosing() {
        val entered = mutableListOf<String?>()
        val dialog = showWinNativePromptDialog(activity, "Name", "old name") { entered += it }
        compose.onNode(hasSetTextAction()).performTextReplacement("new name")
        compose.onNodeWithText("OK").performClick()
        compose.waitForIdle()
        assertEquals(listOf<String?>("new name"), entered)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun shortcutPropertiesShowsStatsAndResets() {
        var resets = 0
        val dialog = showWinNativeShortcutPropertiesDialog(activity, "12", "3h 5m") { resets++ }
        compose.onNodeWithText("Properties").assertExists()
        compose.onNodeWithText("12").assertExists()
        compose.onNodeWithText("3h 5m").assertExists()
        compose.onNodeWithText("Reset").performClick()
        compose.waitForIdle()
        assertEquals(1, resets)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun alertRunsItsCallbackOnOk() {
        var confirmed = false
        val dialog = ContentDialog.alert(activity, "Install failed: bad archive") { confirmed = true }
        assertEquals("Install failed: bad archive", dialog.binding.TVMessage.text.toString())
        dialog.binding.BTConfirm.performClick()
        assertTrue(confirmed)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun toastShowsFromAnyThread() {
        val context = activity
        val worker = Thread { WinToast.show(context, "Download finished", 1) }
        worker.start()
        worker.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Download finished", ShadowToast.getTextOfLatestToast())
        WinToast.show(activity, com.caltania.cmod.R.string.file_manager_paste)
        assertEquals("Paste", ShadowToast.getTextOfLatestToast())
    }
}
