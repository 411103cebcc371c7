/*
 * Tests ContentsFragment inside a FragmentActivity through both its compose UI and its manager.
 * The pack helper builds package tars holding a profile.json and one bin/wine file. A package
 * reaches the fragment either through a faked file-picker result or through a local HTTP server
 * set as the contents URL. The shown helper idles the main looper before looking for text, so
 * waits see results posted back from background work. After each test the looper is drained and
 * the activity is destroyed.
 */
package com.caltania.cmod.feature.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.caltania.cmod.runtime.content.ContentProfile
import com.caltania.cmod.runtime.content.ContentsManager
import com.caltania.cmod.shared.io.StorageUtils
import com.sun.net.httpserver.HttpServer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.json.JSONArray
import org.json.JSONObject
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
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ContentsFragmentTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Built on first use and destroyed by idle after each test.
     */
    private val controller by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup() }
    private val activity get() = controller.get()

    @After
    fun idle() {
        // Posted main-thread work runs before the activity is destroyed.
        shadowOf(Looper.getMainLooper()).idle()
        controller.destroy()
    }

    private fun shown(text: String): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        return compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun open(): ContentsFragment {
        val fragment = ContentsFragment()
        // commitNow adds the fragment into the content view synchronously, so its UI exists on
        // return.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    private fun pack(name: String, type: String, verName: String): File {
        val tar = File(activity.cacheDir, name)
        TarArchiveOutputStream(tar.outputStream()).use { out ->
            val profile = JSONObject().put("type", type).put("verName", verName).put("verCode", 1)
                .put("files", JSONArray().put("bin/wine")).toString().toByteArray()
            for ((entry, bytes) in listOf("profile.json" to profile, "bin/wine" to "wine".toByteArray())) {
                // Each entry's size is set before its bytes are written, because a tar header
                // records the length up front.
                out.putArchiveEntry(TarArchiveEntry(entry).apply { size = bytes.size.toLong() })
                out.write(bytes)
                out.closeArchiveEntry()
            }
        }
        return tar
    }

    private fun installFromFile(tar: File) {
        compose.onNodeWithText("Install from file").performClick()
        // Takes the picker intent the fragment launched for a result and answers it with the tar
        // as a file URI, as if the user had picked it.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(tar)))
    }

    @Test
    fun listsPackagesByVersionCodeNewestFirst() {
        val fragment = open()
        // The catalogue string gives verCode 3 before verCode 5.
        fragment.manager.setRemoteProfiles(
            """[{"type":"DXVK","verName":"2.3","verCode":3,"remoteUrl":"u3"},
                {"type":"DXVK","verName":"2.5","verCode":5,"remoteUrl":"u5"}]""",
        )
        fragment.selectContentType(ContentProfile.ContentType.CONTENT_TYPE_DXVK)
        // Ordered by verCode, highest first: 5 (2.5), then 3 (2.3).
        assertEquals(listOf("2.5", "2.3"), fragment.componentsState.available.map { it.name })
    }

    @Test
    fun installsAPackageFromAFileAndRemovesIt() {
        val fragment = open()
        val tar = pack("wine.tar", "Wine", "9.0")
        installFromFile(tar)
        // Wine gets a container of its own; the installed package shows its size on disk.
        compose.waitUntil(5_000) { shown("9.0") && ShadowToast.getTextOfLatestToast() == "Container Wine 9.0 created" }
        // Only one profile is known, so single() yields the installed Wine.
        val dir = fragment.manager.getInstallDir(fragment.profilesByKey.values.single())
        assertTrue(File(dir, "bin/wine").isFile)
        // The expected size text is computed the same way from the install folder, so it must
        // match what the row shows.
        assertTrue(shown(StorageUtils.formatBinarySize(StorageUtils.getFolderSize(dir.path))))

        // The same version again is refused with the path it is installed at.
        installFromFile(tar)
        compose.waitUntil(5_000) { shown("Already installed") }
        compose.onNodeWithText("OK").performClick()

        compose.onNodeWithText("Remove").performClick()
        // The last Remove node is the confirmation, not the row button.
        compose.onAllNodesWithText("Remove").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitUntil(5_000) { !shown("9.0") }
        // Removing the package also deletes its install folder.
        assertFalse(dir.exists())
    }

    @Test
    fun downloadsAndInstallsARemotePackage() {
        val pkg = pack("dxvk.tar", "DXVK", "2.4")
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        val catalogue = """[{"type":"DXVK","verName":"2.4","verCode":1,"remoteUrl":"$base/dxvk.tar"}]"""
        server.createContext("/contents.json") { ex ->
            ex.sendResponseHeaders(200, catalogue.length.toLong()); ex.responseBody.use { it.write(catalogue.toByteArray()) }
        }
        server.createContext("/dxvk.tar") { ex ->
            ex.responseHeaders.add("Content-Length", pkg.length().toString())
            // HEAD gets the Content-Length header and no body, because -1 means no body. GET gets
            // the tar bytes.
            ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD") -1 else pkg.length())
            if (ex.requestMethod != "HEAD") ex.responseBody.use { pkg.inputStream().copyTo(it) }
            ex.close()
        }
        server.start()
        try {
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(ContentsManager.PREF_CONTENTS_URL, "$base/contents.json").commit()
            val fragment = open()
            compose.onNodeWithText("DXVK").performClick()
            // Refresh fetches the catalogue from the URL set above.
            compose.onNodeWithText("Refresh").performClick()
            // The download's size is asked of the server before installing.
            compose.waitUntil(5_000) { shown(StorageUtils.formatBinarySize(pkg.length())) }
            compose.onNodeWithText("Install").performClick()
            // The install is done when the version shows, an installed entry exists and no
            // download progress remains.
            compose.waitUntil(5_000) { shown("2.4") && fragment.componentsState.installed.isNotEmpty() && fragment.componentsState.downloadProgress == null }
            // A package installed from the catalogue is marked official.
            assertTrue(fragment.manager.getProfiles(ContentProfile.ContentType.CONTENT_TYPE_DXVK).single().isOfficial)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun leavingThePageDuringADownloadReleasesTheKeepAliveService() {
        // The latch holds back the server's answer, so the download is still running when the
        // fragment goes.
        val answer = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Once released, a 404 with no body ends the download without a package.
        server.createContext("/dxvk.tar") { ex -> answer.await(); ex.sendResponseHeaders(404, -1); ex.close() }
        server.start()
        try {
            val fragment = open()
            val url = "http://127.0.0.1:${server.address.port}/dxvk.tar"
            val profile = ContentProfile(ContentProfile.ContentType.CONTENT_TYPE_DXVK, "2.4", 1, remoteUrl = url)
            fragment.downloadRemoteContent(profile)
            // The fragment is removed while the request is still blocked.
            activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
            // The server answers only after the removal.
            answer.countDown()
            compose.waitUntil(5_000) {
                shadowOf(Looper.getMainLooper()).idle()
                // A stopped-service record shows the service was released after the page left. The
                // looper is idled on each poll so posted work can run.
                shadowOf(activity.application).nextStoppedService != null
            }
        } finally {
            server.stop(0)
        }
    }
}
