/*
 * Drives the setup wizard under Robolectric through its Compose UI and checks what each page
 * leaves behind: page turns, the notifications card, the system-image install, the components
 * queue, container creation and the launch prompt. An in-process HTTP server on a free loopback
 * port answers from the `served` map and counts requests in `hits`. Tests point the app's
 * preferences at `base` URLs on that server. Packages are built in memory by tarXz and
 * contentPackage, and installLocally puts one in place before the wizard opens. Each test opens
 * the activity with launch and steps it with click, waitFor and waitUntil; tearDown undoes the
 * observer, the dialogs, the scenario and the server in that order.
 */
package com.caltania.cmod.feature.setup

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.content.ContentProfile
import com.caltania.cmod.runtime.content.ContentsManager
import com.caltania.cmod.runtime.system.ImageFs
import com.caltania.cmod.runtime.system.SessionKeepAliveService
import com.caltania.cmod.shared.ui.dialog.ContentDialog
import com.sun.net.httpserver.HttpServer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

/**
 * Every test runs on the same 600 by 1000 dp screen, so the layout and the nodes found by text do
 * not depend on the default device size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h1000dp")
class SetupWizardActivityTest {
    /**
     * The empty rule starts no activity of its own; launch opens the wizard through
     * ActivityScenario and the rule then finds that composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same default store where tests set the image and contents URLs and read back the default
     * container ids; commit() writes synchronously, so the wizard sees a value as soon as it is
     * set.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /** Files served from this machine by path, and how often each path was asked for. */
    private val served = ConcurrentHashMap<String, ByteArray>()
    /**
     * A path that was never requested has no key at all, so a null lookup proves the client never
     * fetched it.
     */
    private val hits = ConcurrentHashMap<String, Int>()
    /**
     * Port 0 lets the system pick a free port, which `base` reads back; a backlog of 0 takes the
     * system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val path = ex.requestURI.path
            // The first request for a path stores 1, and each later one adds 1.
            hits.merge(path, 1, Int::plus)
            val body = served[path]
            // A length of -1 sends headers with no body, which is how a missing package or image
            // looks to the app.
            if (body == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                // The declared length is the exact byte count, so the client reads the whole
                // archive and no more.
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            // Closing the exchange ends the response for both branches.
            ex.close()
        }
        // JUnit builds a new instance for each test, so each test gets its own started server,
        // which tearDown stops.
        start()
    }
    /**
     * Built after start() so the port the system chose is known.
     */
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * Kept so tearDown can close it; a test that closes it itself sets it back to null.
     */
    private var scenario: ActivityScenario<SetupWizardActivity>? = null

    // Compose's own poster of snapshot writes made outside composition runs on a dispatcher that a
    // test class before this one in the same sandbox can leave stalled; this one posts them itself.
    private val applyPoster = Snapshot.registerGlobalWriteObserver {
        // The post lands on the main looper, which waitForIdle and the waitUntil helper drain, so
        // state written from worker threads is applied when the test next waits.
        Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() }
    }

    @After fun tearDown() {
        // The observer is global, so it is disposed here so that it stops posting after this test
        // ends.
        applyPoster.dispose()
        // Dialogs a test left open, such as the launch prompt's, are dismissed before the activity
        // is closed.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        // Null-safe because a test may already have closed the scenario and cleared it.
        scenario?.close()
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0)
    }

    /**
     * Builds a tar archive compressed with XZ, entirely in memory. Symlink entries are written
     * before regular files; for example, a link bin pointing to usr/bin plus a file usr/bin/sh
     * lets the extracted tree be read at bin/sh.
     */
    private fun tarXz(entries: Map<String, String>, links: Map<String, String> = emptyMap()): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        // Closing the tar stream also finishes and closes the XZ stream, which flushes the
        // compressed data into `out`.
        TarArchiveOutputStream(XZOutputStream(out, LZMA2Options())).use { tar ->
            for ((path, target) in links) {
                // A symlink entry carries no data, only the target in linkName.
                tar.putArchiveEntry(TarArchiveEntry(path, TarArchiveEntry.LF_SYMLINK).apply { linkName = target })
                tar.closeArchiveEntry()
            }
            for ((path, text) in entries) {
                val bytes = text.toByteArray()
                // The size must be declared before the bytes are written, because Commons Compress
                // rejects writes past an entry's declared size.
                tar.putArchiveEntry(TarArchiveEntry(path).apply { size = bytes.size.toLong() })
                tar.write(bytes)
                tar.closeArchiveEntry()
            }
        }
        // Read only after the use block has closed both streams, so the archive is complete.
        return out.toByteArray()
    }

    /**
     * Makes a package whose profile.json names the type and verName, with verCode 1 and a single
     * file bin/x holding "x". For example, ("Wine", "wine-9.0") is the package that the queue test
     * later finds at contents/Wine/wine-wine-9.0-1/bin/x.
     */
    private fun contentPackage(type: String, verName: String) =
        tarXz(mapOf("profile.json" to """{"type":"$type","verName":"$verName","verCode":1,"files":["bin/x"]}""", "bin/x" to "x"))

    /** Installs a package from a local file, as the components screen does. */
    private fun installLocally(type: String, verName: String): ContentProfile {
        // The archive goes into the cache directory under the version name, and ContentsManager
        // then reads it back through a file Uri.
        val file = File(context.cacheDir, "$verName.txz").apply { writeBytes(contentPackage(type, verName)) }
        val manager = ContentsManager(context)
        var installed: ContentProfile? = null
        manager.extraContentFile(Uri.fromFile(file), object : ContentsManager.OnInstallFinishedCallback {
            // Any failure fails the test, with the reason's name as the message.
            override fun onFailed(reason: ContentsManager.InstallFailedReason, e: Exception?) = throw AssertionError(reason.name, e)
            override fun onSucceed(profile: ContentProfile) {
                // The first success, for a profile not yet installed, goes on to
                // finishInstallContent with this same callback. The second success, or one for a
                // profile that is already installed, records the profile.
                if (installed == null && !profile.isInstalled) manager.finishInstallContent(profile, this) else installed = profile
            }
        }, null)
        // `installed` is set only inside the callbacks, so this relies on both steps having called
        // back before the calls returned; otherwise the `!!` throws.
        return installed!!
    }

    /**
     * By default the wizard opens on the permissions page; any other page is passed through
     * EXTRA_PAGE.
     */
    private fun launch(page: Int = SetupWizardActivity.PAGE_PERMISSIONS): SetupWizardActivity {
        val intent = Intent(context, SetupWizardActivity::class.java).putExtra(SetupWizardActivity.EXTRA_PAGE, page)
        lateinit var activity: SetupWizardActivity
        // onActivity captures the live instance so that tests can read its state fields directly.
        scenario = ActivityScenario.launch<SetupWizardActivity>(intent).onActivity { activity = it }
        // Waits for the first composition before any assertion looks at nodes.
        compose.waitForIdle()
        return activity
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        // Waiting after each tap lets the recomposition it causes finish before the next lookup.
        compose.waitForIdle()
    }

    /**
     * Polls for up to 20 seconds until some node shows the text, for results that arrive from
     * background work.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Runs what the main looper holds (the queue's steps post there) before each look. */
    private fun waitUntil(condition: () -> Boolean) =
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * An existing imagefs directory is what lets the tests that start on the first page get past
     * it; the Boolean returned by mkdirs is ignored.
     */
    private fun systemImagePresent() = File(context.filesDir, "imagefs").mkdirs()

    @Test
    fun walksThePagesForwardAndBackThenFinishes() {
        systemImagePresent()
        val activity = launch()
        compose.onNodeWithText("Step 1 of 3").assertExists()
        click("Next")
        compose.onNodeWithText("Step 2 of 3").assertExists()
        click("Next")
        compose.onNodeWithText("Step 3 of 3").assertExists()
        // Back moves one page down without leaving the wizard.
        click("Back")
        compose.onNodeWithText("Step 2 of 3").assertExists()
        click("Next")
        // Finish on the last page ends the activity.
        click("Finish")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationsCanBeDeniedThenGrantedAndAreNotRequired() {
        systemImagePresent()
        val activity = launch()
        click("Notifications")
        // The request Robolectric recorded shows that the card asks for exactly one permission.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Robolectric shows no system dialog, so the denial is fed straight to the activity's
        // callback under the request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor("Denied")
        // Denied, the card may be tapped again; a grant made meanwhile is taken at once.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Notifications")
        waitFor("Granted")
        // Optional: Next was open all along.
        compose.onNodeWithText("Next").assertIsEnabled()
    }

    @Test
    fun installsTheSystemImageWithProgressAfterAFailedTry() {
        // Points the installer at a path the server does not serve, so the first try gets a 404.
        prefs.edit().putString(ImageFs.PREF_IMAGEFS_URL, "$base/missing.txz").commit()
        val activity = launch()
        // With no imagefs directory, Next stays disabled on the first page.
        compose.onNodeWithText("Next").assertIsNotEnabled()
        click("Install system files")
        waitFor("Unable to install system files")
        // A failed try leaves the done flag false.
        assertFalse(activity.imageFsDone.value)

        // The image holds usr/bin/sh, etc/hostname and a symlink bin pointing to usr/bin.
        served["/image.txz"] = tarXz(mapOf("usr/bin/sh" to "#!sh", "etc/hostname" to "localhost"), links = mapOf("bin" to "usr/bin"))
        // The retry uses the same button, which reads the new URL from preferences.
        prefs.edit().putString(ImageFs.PREF_IMAGEFS_URL, "$base/image.txz").commit()
        click("Install system files")
        waitFor("Installed")
        // A successful install ends with progress at 100.
        assertEquals(100, activity.imageFsProgress.intValue)
        // Reading through bin/sh succeeds only if bin was extracted as a link to usr/bin.
        assertEquals("#!sh", File(context.filesDir, "imagefs/bin/sh").readText())
        // The earlier error text is gone after the success.
        compose.onNodeWithText("Unable to install system files").assertDoesNotExist()
        compose.onNodeWithText("Next").assertIsEnabled()
    }

    @Test
    fun leavingTheWizardDuringTheSystemImageDownloadReleasesTheKeepAliveService() {
        // The handler for the held path blocks on this latch, so the download is still in flight
        // when the wizard closes.
        val answer = CountDownLatch(1)
        // Registered on the running server, this more specific context takes the held path ahead
        // of "/"; once released it answers 404.
        server.createContext("/held.txz") { ex -> answer.await(); ex.sendResponseHeaders(404, -1); ex.close() }
        prefs.edit().putString(ImageFs.PREF_IMAGEFS_URL, "$base/held.txz").commit()
        launch()
        click("Install system files")
        // Starting the install starts the keep-alive service, which is the first service
        // Robolectric recorded.
        val started = shadowOf(context).nextStartedService
        assertEquals(SessionKeepAliveService::class.java.name, started.component?.className)
        // Closing the scenario destroys the wizard mid-download; clearing the field keeps tearDown
        // from closing it a second time.
        scenario!!.close()
        scenario = null
        // Releases the held request so that the download can end.
        answer.countDown()
        // Passes once Robolectric has recorded that a service was stopped; each check first runs
        // what the main looper holds.
        waitUntil { shadowOf(context).nextStoppedService != null }
    }

    @Test
    fun queueInstallsRecommendedSkipsInstalledMarksFailuresThenOneAdvanced() {
        // DXVK dxvk-2.3 is installed before the wizard opens, so the queue should skip it and
        // never request its URL.
        installLocally("DXVK", "dxvk-2.3")
        // Wine and Box64 are served but VKD3D is not, so the VKD3D item gets a 404 and fails.
        served["/wine.txz"] = contentPackage("Wine", "wine-9.0")
        served["/box64.txz"] = contentPackage("Box64", "box64-0.3")
        // Three entries are recommended; Box64 is not, so only a tap picks it later.
        served["/contents.json"] = """[
            {"type":"Wine","verName":"wine-9.0","verCode":1,"remoteUrl":"$base/wine.txz","recommended":true},
            {"type":"DXVK","verName":"dxvk-2.3","verCode":1,"remoteUrl":"$base/dxvk.txz","recommended":true},
            {"type":"VKD3D","verName":"vkd3d-2.12","verCode":1,"remoteUrl":"$base/vkd3d.txz","recommended":true},
            {"type":"Box64","verName":"box64-0.3","verCode":1,"remoteUrl":"$base/box64.txz"}
        ]""".toByteArray()
        prefs.edit().putString(ContentsManager.PREF_CONTENTS_URL, "$base/contents.json").commit()
        // Opens straight on the components page, which loads the list from the contents URL.
        val activity = launch(SetupWizardActivity.PAGE_COMPONENTS)
        waitFor("Install all recommended")
        click("Install all recommended")
        waitFor("Failed")
        // The worker has to stop before its results are read, since a failed row is shown while it
        // may still be running.
        waitUntil { !activity.queueWorkerRunning }
        // The path comes from type Wine, verName wine-9.0 and verCode 1.
        assertTrue(File(context.filesDir, "contents/Wine/wine-wine-9.0-1/bin/x").isFile)
        assertNull(hits["/dxvk.txz"])
        // The queue's status map is keyed by each item's remote URL.
        assertEquals(SetupWizardActivity.QueueItemStatus.FAILED, activity.queueStatus["$base/vkd3d.txz"])
        // Rows: wine and dxvk installed, vkd3d failed and open to a retry.
        compose.onAllNodes(hasText("Installed")).assertCountEquals(2)
        // The set of installed versions holds the verName strings.
        assertTrue("wine-9.0" in activity.advancedInstalledSet)
        compose.onNodeWithText("Download and install").assertExists()

        // Box64 is not recommended, so it is chosen by tapping its row before it is installed on
        // its own.
        click("Box64")
        click("Download and install")
        // Waits both for the install to be recorded and for the worker to stop.
        waitUntil { "box64-0.3" in activity.advancedInstalledSet && !activity.queueWorkerRunning }
        compose.onNodeWithText("Installed").assertExists()
    }

    @Test
    fun createsTheDefaultContainerThenOpensItsSettings() {
        // An arm64ec build of Wine is the only runtime present, so the container is created for
        // it.
        val wine = installLocally("Wine", "9.0-arm64ec")
        launch(SetupWizardActivity.PAGE_CONTAINERS)
        click("Create container")
        waitFor("Default settings")
        // single() fails unless exactly one container was created.
        val container = ContainerManager(context).containers.single()
        // The container refers to its Wine by the ContentsManager entry name of the installed
        // profile.
        assertEquals(ContentsManager.entryName(wine), container.wineVersion)
        // The name combines "Wine" with the profile's verName.
        assertEquals("Wine 9.0-arm64ec", container.name)
        // With an arm64ec Wine the id is stored under the arm64 key, while the controller test's
        // plain 9.0 build stores it under the x86 key.
        assertEquals(container.id, prefs.getInt("default_arm64_container_id", -1))
        assertEquals(container.id, SetupWizardActivity.getPreferredGameContainer(context, ContainerManager(context))?.id)

        // The settings card opens UNIFIED_ACTIVITY with the container's id in
        // EXTRA_EDIT_CONTAINER_ID.
        click("Default settings")
        val started = shadowOf(context).nextStartedActivity
        assertEquals(SetupWizardActivity.UNIFIED_ACTIVITY, started.component?.className)
        assertEquals(container.id, started.getIntExtra(SetupWizardActivity.EXTRA_EDIT_CONTAINER_ID, -1))

        // Without its Wine the container is of no use, and no other container stands in.
        ContentsManager(context).removeContent(wine)
        assertFalse(SetupWizardActivity.isContainerUsable(context, container))
        assertNull(SetupWizardActivity.getPreferredGameContainer(context, ContainerManager(context)))
    }

    @Test
    fun controllerCreatesTheFocusedCardsContainerThenOpensItsSettings() {
        installLocally("Wine", "9.0")
        val activity = launch(SetupWizardActivity.PAGE_CONTAINERS)
        // Keys are handed straight to the activity's onKeyDown rather than through view dispatch,
        // and the composition then settles.
        fun press(keyCode: Int) {
            activity.onKeyDown(keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            compose.waitForIdle()
        }
        // A new page puts focus on Next; down moves into the page's cards.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // A on the focused container card creates the container.
        press(KeyEvent.KEYCODE_BUTTON_A)
        waitFor("Default settings")
        assertEquals(1, ContainerManager(context).containers.size)
        // A plain 9.0 build of Wine stores the new container's id under the x86 key.
        assertEquals(ContainerManager(context).containers.single().id, prefs.getInt("default_x86_container_id", -1))
        // A second A on the same card, now showing Default settings, opens the container's
        // settings.
        press(KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(SetupWizardActivity.UNIFIED_ACTIVITY, shadowOf(context).nextStartedActivity.component?.className)
        // Back on the footer, A on Back leaves the cards alone and turns the page, though the
        // system image (needed only to leave the first page) is missing.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        press(KeyEvent.KEYCODE_BUTTON_A)
        // The page turned back from containers, so it shows step 2.
        compose.onNodeWithText("Step 2 of 3").assertExists()
    }

    @Test
    fun launchPromptOpensTheWizardOnThePageThatIsMissing() {
        // The activity is launched only to host the prompt's dialog.
        val activity = launch()
        fun promptAndConfirm(wineVersion: String?): Pair<String, Int> {
            SetupWizardActivity.promptToInstallWineOrCreateContainer(activity, wineVersion)
            // The prompt shows a ContentDialog, which is taken as the most recent dialog
            // Robolectric recorded.
            val dialog = ShadowDialog.getLatestDialog() as ContentDialog
            val message = dialog.binding.TVMessage.text.toString()
            // Confirming starts the wizard, and the helper returns the dialog's message with the
            // page the wizard was asked to open.
            dialog.binding.BTConfirm.performClick()
            val started = shadowOf(context).nextStartedActivity
            assertEquals(SetupWizardActivity::class.java.name, started.component?.className)
            return message to started.getIntExtra(SetupWizardActivity.EXTRA_PAGE, -1)
        }
        // With no Wine installed and no version named, the prompt sends the user to components.
        val (noRuntime, page) = promptAndConfirm(null)
        assertTrue(noRuntime.startsWith("No Wine or Proton installed"))
        assertEquals(SetupWizardActivity.PAGE_COMPONENTS, page)

        val wine = installLocally("Wine", "9.0")
        // Once the named Wine is installed and no container exists, the prompt sends the user to
        // containers.
        assertEquals(SetupWizardActivity.PAGE_CONTAINERS, promptAndConfirm(ContentsManager.entryName(wine)).second)
        // A game whose container names another Wine still needs that one installed.
        assertEquals(SetupWizardActivity.PAGE_COMPONENTS, promptAndConfirm("wine-8.0-1").second)
    }
}
