/*
 * Checks two dialog helpers under Robolectric: ContentDialog.alert puts its message into
 * TVMessage, and its confirm button both runs the callback and closes the dialog, while
 * WinToast.show, called from a worker thread, still shows its text once the main looper has run.
 */
package com.caltania.cmod.shared.ui.dialog

import android.os.Looper
import androidx.activity.ComponentActivity
import com.caltania.cmod.shared.ui.toast.WinToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WinNativeDialogsTest {
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    @Test
    fun alertRunsItsCallbackOnOk() {
        var confirmed = false
        val dialog = ContentDialog.alert(activity, "Install failed: bad archive") { confirmed = true }
        assertEquals("Install failed: bad archive", dialog.binding.TVMessage.text.toString())
        dialog.binding.BTConfirm.performClick()
        assertTrue(confirmed)
        // The dialog must no longer be showing, so the confirm button dismisses it as well as
        // calling back.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun toastShowsFromAnyThread() {
        val context = activity
        val worker = Thread { WinToast.show(context, "Download finished", 1) }
        worker.start()
        // The worker is joined before the looper idles, so whatever show queued for the main
        // thread is waiting by then; idle() runs it, and only then does ShadowToast hold the text.
        worker.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Download finished", ShadowToast.getTextOfLatestToast())
    }
}
