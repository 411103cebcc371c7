/*
 * Robolectric tests of DriversFragment. They cover installing a zip chosen through the document
 * picker, rejecting a file that is not an archive, installing a zip named only by dots next to an
 * existing driver, editing the repository list, and downloading a release from a local HTTP
 * server. An install finishes with a post to the main looper, so the tests poll with idleUntil,
 * which drains that looper before each check. Every test instance registers a global snapshot
 * write observer and disposes it in tearDown.
 */
package com.caltania.cmod.feature.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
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
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class DriversFragmentTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val activity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }

    // Compose's own poster of snapshot writes made outside composition (a touch selecting a button)
    // can be left stalled by an earlier test in the same sandbox; this one posts them itself.
    private val applyPoster = Snapshot.registerGlobalWriteObserver {
        Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() }
    }

    /**
     * Disposing the observer stops it from posting for later tests that run in the same sandbox.
     */
    @After fun tearDown() = applyPoster.dispose()

    /** Runs what the main looper holds (an install's end posts there) before each look. */
    private fun idleUntil(condition: () -> Boolean) =
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun open(): DriversFragment {
        val fragment = DriversFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    @Test
    fun installsADriverFromAFileAndRemovesIt() {
        val fragment = open()
        val zip = File(activity.cacheDir, "turnip-24.zip")
        // Each entry's bytes are its own name. Only the .so file is checked after the install.
        ZipOutputStream(zip.outputStream()).use { out ->
            for (name in listOf("meta.json", "libvulkan_freedreno.so")) {
                out.putNextEntry(ZipEntry(name))
                out.write(name.toByteArray())
                out.closeEntry()
            }
        }
        compose.onNodeWithText("Install from file").performClick()
        // The picker's intent is taken from the shadow and answered through receiveResult with a
        // file Uri, as if the user had picked the zip.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        // The driver is listed, and installed under driversDir, by the zip's name without ".zip":
        // "turnip-24.zip" becomes "turnip-24".
        idleUntil { compose.onAllNodesWithText("turnip-24").fetchSemanticsNodes().isNotEmpty() }
        val dir = File(fragment.driversDir, "turnip-24")
        assertTrue(File(dir, "libvulkan_freedreno.so").isFile)

        compose.onNodeWithText("Remove").performClick()
        // The first Remove opens a confirmation that has its own Remove button. The last matching
        // node is that dialog button, so clicking it confirms.
        compose.onAllNodesWithText("Remove").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitForIdle()
        assertFalse(dir.exists())
        compose.onNodeWithText("turnip-24").assertDoesNotExist()
    }

    @Test
    fun aFileThatIsNoArchiveLeavesNoDriver() {
        val fragment = open()
        val bad = File(activity.cacheDir, "notes.txt").apply { writeText("not a zip") }
        compose.onNodeWithText("Install from file").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(bad)))
        // Failure is reported by a toast that arrives asynchronously, so the test waits for any
        // toast before checking its text.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Driver install failed", ShadowToast.getTextOfLatestToast())
        // A folder named after the file without its extension ("notes") must not be left behind
        // when the install fails.
        assertFalse(File(fragment.driversDir, "notes").exists())
    }

    @Test
    fun aFileNamedOnlyByDotsInstallsBesideTheOtherDrivers() {
        val fragment = open()
        // An existing driver is placed first so the test can confirm it survives the next install.
        val other = File(fragment.driversDir, "turnip-24/libvulkan_freedreno.so")
        other.parentFile!!.mkdirs()
        other.writeText("so")
        // Dropping ".zip" from "..zip" leaves ".", a name that would resolve to driversDir itself.
        // The install must still succeed and leave turnip-24's file in place.
        val zip = File(activity.cacheDir, "..zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("libvulkan_freedreno.so"))
            out.write(1)
            out.closeEntry()
        }
        compose.onNodeWithText("Install from file").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Driver installed", ShadowToast.getTextOfLatestToast())
        assertTrue(other.isFile)
    }

    @Test
    fun repositoriesAreAddedEditedAndRemoved() {
        val fragment = open()
        compose.onNodeWithText("Add").performClick()
        // The first text field is the name and the second is the URL. The expected "Mesa" shows
        // that the surrounding spaces are trimmed on save.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("  Mesa  ")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("https://example.org/mesa")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        assertEquals(listOf(DriverRepo("Mesa", "https://example.org/mesa")), fragment.loadRepos())

        compose.onNodeWithText("Edit").performClick()
        // Only the name is replaced in the edit dialog, so the saved URL must stay the same.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Turnip")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        assertEquals(listOf(DriverRepo("Turnip", "https://example.org/mesa")), fragment.loadRepos())

        compose.onNodeWithText("Remove").performClick()
        // As with drivers, the last "Remove" node is the confirmation dialog's button.
        compose.onAllNodesWithText("Remove").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitForIdle()
        assertEquals(emptyList<DriverRepo>(), fragment.loadRepos())
    }

    @Test
    fun installsADriverFromARepositoryRelease() {
        val zip = File(activity.cacheDir, "src.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("libvulkan_freedreno.so"))
            out.write(1)
            out.closeEntry()
        }
        // Port 0 lets the system choose a free port, which is read back to build the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        // A release list with tag_name and assets. The asset's size is the real zip length, and
        // its download URL points back at this same server.
        val json = """[{"tag_name":"v25","assets":[{"name":"turnip-25.zip","size":${zip.length()},"browser_download_url":"$base/turnip-25.zip"}]}]"""
        server.createContext("/releases") { ex ->
            ex.sendResponseHeaders(200, json.length.toLong()); ex.responseBody.use { it.write(json.toByteArray()) }
        }
        server.createContext("/turnip-25.zip") { ex ->
            ex.sendResponseHeaders(200, zip.length()); ex.responseBody.use { zip.inputStream().copyTo(it) }
        }
        server.start()
        try {
            // The repository list is stored before open() so the fragment finds it when it starts.
            // commit() writes it synchronously.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(DriversFragment.PREF_DRIVER_REPOS, """[{"name":"Turnip","url":"$base/releases"}]""").commit()
            val fragment = open()
            compose.onNodeWithText("Tap to load releases").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Releases: 1").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("v25").assertExists()
            compose.onNodeWithText("Install").performClick()
            // The install ends with a post to the main looper, so the looper is drained inside
            // every poll until the library file appears.
            compose.waitUntil(5_000) {
                shadowOf(Looper.getMainLooper()).idle()
                File(fragment.driversDir, "turnip-25/libvulkan_freedreno.so").isFile
            }
        } finally {
            // Stopping the server in finally frees the port even when a wait times out.
            server.stop(0)
        }
    }
}
