package com.caltania.cmod.shared.android

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class DirectoryPickerDialogTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    // A dialog left open would outlive its test's composition; what closing it posts runs here, as
    // a message dropped at the test's end would stall Compose in the tests after this one.
    @After fun closeDialogs() {
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The last node with the text, so an overlay's button wins over its title; the clock then
    // passes the double-tap wait after which a tile's single tap counts.
    private fun click(text: String) {
        compose.onAllNodesWithText(text).onLast().performClick()
        compose.mainClock.advanceTimeBy(500)
        compose.waitForIdle()
    }

    @Test
    fun choosesAFolderAcrossRootsAndCancels() {
        val internal = tmp.newFolder("internal").apply { File(this, "games").mkdir() }
        val card = tmp.newFolder("card").apply { File(this, "steam/library").mkdirs() }
        var chosen: String? = null
        // A start folder that does not exist yet, as a default install path, is reported as given.
        DirectoryPickerDialog.show(activity, File(internal, "not-yet").path, "Install folder") { chosen = it }
        compose.waitForIdle()
        click("OK")
        assertEquals(File(internal, "not-yet").path, chosen)

        DirectoryPickerDialog.show(
            activity, internal.path, "Install folder",
            driveRoots = listOf(DirectoryPickerDialog.ManagedRoot("SD card", card.path)),
        ) { chosen = it }
        compose.waitForIdle()
        compose.onAllNodesWithText(internal.path).onFirst().assertExists()
        // A tap opens a folder and ".." its parent; the root selector switches storage.
        click("games")
        click("..")
        click("Storage roots")
        click("SD card")
        click("steam")
        click("OK")
        assertEquals(File(card, "steam").path, chosen)

        chosen = null
        DirectoryPickerDialog.show(activity, internal.path, "Install folder") { chosen = it }
        compose.waitForIdle()
        click("Cancel")
        assertNull(chosen)
        compose.onNodeWithText("games").assertDoesNotExist()
    }

    @Test
    fun controllerOpensAFolderAndConfirms() {
        val root = tmp.newFolder("root").apply { File(this, "alpha").mkdir() }
        var chosen: String? = null
        DirectoryPickerDialog.show(activity, root.path, "Install folder") { chosen = it }
        compose.waitForIdle()
        val window = ShadowDialog.getLatestDialog().window!!
        // Right from ".." to alpha, A opens it; down into the footer, right twice to OK, A.
        for (code in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A)) {
            window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            compose.waitForIdle()
        }
        assertEquals(File(root, "alpha").path, chosen)
    }

    @Test
    fun fileManagerRenamesCreatesDeletesAndPastes() {
        val root = tmp.newFolder("root")
        File(root, "notes.txt").writeText("hello")
        File(root, "old").mkdir()
        File(root, "dest").mkdir()
        DirectoryPickerDialog.showManager(activity, root.path, null, emptyList(), emptyList(), { _, _ -> }, {})
        compose.waitForIdle()

        compose.onNodeWithText("notes.txt").performTouchInput { longClick() }
        compose.waitForIdle()
        click("Rename")
        compose.onNode(hasSetTextAction()).performTextReplacement("readme.txt")
        click("Rename")
        assertTrue(File(root, "readme.txt").isFile)

        click("New folder")
        compose.onNode(hasSetTextAction()).performTextReplacement("saves")
        click("Create")
        assertTrue(File(root, "saves").isDirectory)
        compose.onNodeWithText("old").performTouchInput { longClick() }
        click("Delete")
        click("Delete")
        assertFalse(File(root, "old").exists())

        // Copy a file, then paste it into another folder; the copy runs in the background.
        compose.onNodeWithText("readme.txt").performTouchInput { longClick() }
        click("Copy")
        click("dest")
        click("Paste")
        compose.waitUntil(5_000) { File(root, "dest/readme.txt").isFile }
        assertEquals("hello", File(root, "dest/readme.txt").readText())
        assertTrue(File(root, "readme.txt").isFile)
    }

    @Test
    fun fileManagerHandsAnExeToTheRunCallback() {
        val root = tmp.newFolder("root")
        File(root, "setup.exe").writeText("MZ")
        var ran: Pair<String, Int>? = null
        DirectoryPickerDialog.showManager(
            activity, root.path, null, emptyList(),
            listOf(DirectoryPickerDialog.ManagedContainer(7, "Main")), { path, id -> ran = path to id }, {},
        )
        compose.waitForIdle()
        compose.onNodeWithText("setup.exe").performTouchInput { longClick() }
        click("Run in container")
        click("Main")
        assertEquals(File(root, "setup.exe").path to 7, ran)
    }
}
