/*
 * Robolectric tests that attach DebugFragment to a bare FragmentActivity and drive its Compose UI
 * by visible text. One test picks Wine debug channels and checks the saved preference. One walks
 * the logs browser through view, save, share and delete. One checks how a long log is cut when
 * shared. Each test writes files or clicks nodes, then reads back preferences, the log folder, the
 * Downloads folder or the intent sent to the chooser.
 */
package com.caltania.cmod.feature.settings

import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DebugFragmentTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Built lazily, so the activity only exists once a test first reaches it through open() or a
     * preference lookup.
     */
    private val activity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }

    private fun open(): DebugFragment {
        val fragment = DebugFragment()
        // commitNow attaches the fragment synchronously, so its Compose content is in place before
        // the first node lookup in the test.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    @Test
    fun wineChannelsAreSavedInOptionOrder() {
        open()
        // The row labelled with the current channels opens the chooser. Clicking "heap" adds that
        // channel and clicking "err" drops it.
        compose.onNodeWithText("warn, err, fixme").performClick()
        compose.onNodeWithText("heap").performClick()
        compose.onNodeWithText("err").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // The stored value has no spaces and follows the options' order, not the click order. The
        // label on the next line shows the same list joined with ", ".
        assertEquals("warn,fixme,heap", prefs.getString(DebugFragment.PREF_WINE_DEBUG_CHANNELS, null))
        compose.onNodeWithText("warn, fixme, heap").assertExists()
    }

    @Test
    fun logsBrowserViewsSharesSavesAndDeletes() {
        val fragment = open()
        // The folder comes from the fragment itself, so the test writes exactly where the browser
        // reads. mkdirs is needed because the folder may not exist yet.
        val logs = fragment.logsDir.apply { mkdirs() }
        File(logs, "wine-1.log").writeText("wine says hello")
        File(logs, "app-1.log").writeText("app line")
        compose.onNodeWithText("Logs").performClick()

        // view, then back to the list
        compose.onNodeWithText("wine-1.log").performClick()
        compose.onNodeWithText("wine says hello").assertExists()
        compose.onNodeWithText("Back").performClick()

        // save one: copied to Downloads and marked
        compose.onAllNodesWithText("Save")[0].performClick()
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "logs")
        assertEquals(1, saved.listFiles()!!.size)

        // share all: one text with both logs
        compose.onNodeWithText("Share all").performClick()
        // Share all starts a chooser, and the real send intent is wrapped inside it under
        // EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("wine says hello") && text.contains("app line"))

        // delete one, then all after confirming
        compose.onAllNodesWithText("Delete")[0].performClick()
        compose.waitForIdle()
        assertEquals(1, logs.listFiles()!!.size)
        compose.onNodeWithText("Delete all").performClick()
        compose.onNodeWithText("Remove").performClick()
        compose.waitForIdle()
        assertEquals(0, logs.listFiles()!!.size)
        compose.onNodeWithText("No logs available").assertExists()
        assertFalse(File(logs, "wine-1.log").exists() && File(logs, "app-1.log").exists())
    }

    @Test
    fun sharingALongLogSendsOnlyItsEndUnderTheTruncationLine() {
        val fragment = open()
        val logs = fragment.logsDir.apply { mkdirs() }
        // The log is exactly "last line" longer than MAX_SHARED_CHARS. The shared text must be the
        // header plus at most MAX_SHARED_CHARS characters taken from the end, so it still ends
        // with "last line".
        File(logs, "wine-1.log").writeText("x".repeat(DebugFragment.MAX_SHARED_CHARS) + "last line")
        compose.onNodeWithText("Logs").performClick()
        compose.onNodeWithText("Share all").performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val header = "(Log truncated: showing its end)\n"
        assertTrue(text.startsWith(header))
        assertTrue(text.length <= header.length + DebugFragment.MAX_SHARED_CHARS)
        assertTrue(text.endsWith("last line"))
    }
}
