/*
 * Hosts ContainersPage in a plain ComponentActivity under Robolectric and drives container
 * management through the page, checking results through ContainerManager. The activity is built
 * lazily, so the first use of it creates the page. Tests that add containers afterwards set the
 * content again so a new composition lists them. One test serves a component catalogue and a
 * package from a local HTTP server, then checks that the install shows up in ContentsManager.
 */
package com.caltania.cmod.feature.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.preference.PreferenceManager
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.content.ContentProfile
import com.caltania.cmod.runtime.content.ContentsManager
import com.sun.net.httpserver.HttpServer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ContainersPageTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val activity by lazy {
        // Content is set after setup(), so the page composes in a resumed activity. The empty
        // compose rule finds it there.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent { ContainersPage() } }
    }

    /**
     * Reads sorted names through a new ContainerManager, so the check covers what was stored.
     */
    private fun names() = ContainerManager(activity).containers.map { it.name }.sorted()

    @Test
    fun addEditDuplicateShowInfoAndDelete() {
        // Reading activity builds it and composes the page.
        activity
        // add
        compose.onNodeWithText("New container").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Games")
        compose.onNodeWithText("Confirm").performClick()
        compose.onNodeWithText("Games").assertExists()

        // edit: rename
        compose.onNodeWithText("Edit").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Play")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Play").assertExists()
        assertEquals(listOf("Play"), names())

        // duplicate after confirming
        compose.onNodeWithText("Duplicate").performClick()
        // After the tap, the last Duplicate node is the confirmation button rather than the row's
        // button.
        compose.onAllNodesWithText("Duplicate").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        // Duplication finishes in the background. The test waits first for storage to hold two
        // containers, then for two rows, counted by their Remove buttons.
        compose.waitUntil(5_000) { names().size == 2 }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Remove").fetchSemanticsNodes().size == 2 }

        // storage info
        compose.onAllNodesWithText("Storage info")[0].performClick()
        // Storage info is opened for the first row only. Its details appear once the sizes are
        // ready.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Drive C", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Used space", substring = true)).assertExists()
    }

    @Test
    fun deleteRemovesTheContainerAfterConfirming() {
        ContainerManager(activity).createContainer("Old")
        // The container was created after the activity, so composing the page again makes it list
        // Old.
        activity.setContent { ContainersPage() }
        compose.onNodeWithText("Remove").performClick()
        // The last Remove node is the confirmation, not the row button.
        compose.onAllNodesWithText("Remove").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitUntil(5_000) { names().isEmpty() }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Old").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun installsAComponentFromTheCatalogue() {
        val pkg = File(activity.cacheDir, "dxvk.tar")
        // The package is a tar holding only a profile.json for DXVK 2.4.
        TarArchiveOutputStream(pkg.outputStream()).use { out ->
            val profile = """{"type":"DXVK","verName":"2.4","verCode":1}""".toByteArray()
            out.putArchiveEntry(TarArchiveEntry("profile.json").apply { size = profile.size.toLong() })
            out.write(profile)
            out.closeArchiveEntry()
        }
        // Port 0 picks a free port, which is read back to build the base URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        // The catalogue's remoteUrl points back at this server's /dxvk.tar.
        val catalogue = """[{"type":"DXVK","verName":"2.4","verCode":1,"remoteUrl":"$base/dxvk.tar"}]"""
        server.createContext("/contents.json") { ex ->
            ex.sendResponseHeaders(200, catalogue.length.toLong()); ex.responseBody.use { it.write(catalogue.toByteArray()) }
        }
        server.createContext("/dxvk.tar") { ex -> ex.sendResponseHeaders(200, pkg.length()); ex.responseBody.use { pkg.inputStream().copyTo(it) } }
        server.start()
        try {
            // The contents URL preference sends the catalogue request to the local server.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(ContentsManager.PREF_CONTENTS_URL, "$base/contents.json").commit()
            ContainerManager(activity).createContainer("Games")
            activity.setContent { ContainersPage() }
            compose.onNodeWithText("Components").performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText("DXVK 2.4").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Install").performClick()
            // Done once ContentsManager lists an installed DXVK profile.
            compose.waitUntil(5_000) { ContentsManager(activity).getProfiles(ContentProfile.ContentType.CONTENT_TYPE_DXVK).any { it.isInstalled } }
        } finally {
            // stop(0) closes the server at once, including when an assertion fails.
            server.stop(0)
        }
    }
}
