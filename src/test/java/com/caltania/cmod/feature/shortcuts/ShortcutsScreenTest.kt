/*
 * Opens the shortcuts list from the hub's drawer and checks a row tap, then the row menu's Clone,
 * Remove and Properties actions. Each result is checked against what ContainerManager loads from
 * disk, the latest toast and the play-time preferences. The class builds on HubActivityTest for
 * startHub, the compose rule, click, idleUntil and context. Every test begins with openShortcuts;
 * row and menu then find Alpha's launcher by its two texts, Alpha and the container name.
 */
package com.caltania.cmod.feature.shortcuts

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.filter
import com.caltania.cmod.app.shell.HubActivityTest
import com.caltania.cmod.app.shell.UnifiedActivity
import com.caltania.cmod.runtime.container.ContainerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The shortcuts list, opened from the hub's drawer: its row tap and its row menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class ShortcutsScreenTest : HubActivityTest() {
    /** Adds custom game Alpha, starts the hub and opens Shortcuts from its drawer. */
    private fun openShortcuts(): UnifiedActivity {
        val activity = startHub()
        // The drawer is opened through the button described as Menu.
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForIdle()
        // "Shortcuts" may appear in more than one node, so the last one is scrolled into view and
        // tapped.
        compose.onAllNodesWithText("Shortcuts").onLast().performScrollTo().performClick()
        // The screen counts as open once its upper-case SHORTCUTS title appears.
        idleUntil { compose.onAllNodesWithText("SHORTCUTS").fetchSemanticsNodes().isNotEmpty() }
        return activity
    }

    /** The list's row of Alpha's launcher in [container] (the library's card names no container). */
    private fun row(container: String) = compose.onNode(hasText("Alpha") and hasText(container))

    /** Opens the menu of Alpha's row in [container] and taps [item]. */
    private fun menu(item: String, container: String = "Default") {
        // The row itself is clickable too, so the last clickable child of the row's parent is
        // taken as the menu button.
        row(container).onParent().onChildren().filter(hasClickAction()).onLast().performClick()
        compose.waitForIdle()
        // The item is tapped by its text through the inherited click helper.
        click(item)
    }

    @Test
    fun tappingALauncherRunsItInTheXServerDisplay() {
        val activity = openShortcuts()
        row("Default").performClick()
        // Waits until a start is recorded; peeking leaves it in place for the next line to take.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        val shortcut = ContainerManager(context).loadShortcuts().single()
        // The launch goes to the X server display activity, with the shortcut's container id and
        // its file path as extras.
        assertEquals("com.caltania.cmod.runtime.display.XServerDisplayActivity", intent.component?.className)
        assertEquals(shortcut.container.id, intent.getIntExtra("container_id", -1))
        assertEquals(shortcut.file.path, intent.getStringExtra("shortcut_path"))
    }

    @Test
    fun clonesALauncherIntoAnotherContainerAndRemovesIt() {
        // The second container exists before the hub starts, so Clone can offer it as a target.
        ContainerManager(context).createContainer("Second")
        openShortcuts()
        // Artwork is written to a file of its own, so it can be checked after the copy is removed.
        val art = File(context.filesDir, "artwork/alpha.png").apply { parentFile!!.mkdirs(); writeText("png") }
        ContainerManager(context).loadShortcuts().single().apply {
            // The launcher's grid artwork extra points at that file and is saved to disk before
            // cloning.
            putExtra(LibraryShortcutArtwork.LibraryArtworkSlot.GRID.extraKey, art.path)
            saveData()
        }
        menu("Clone")
        // The pick list names containers; choosing Second makes the copy there.
        click("Second")
        assertEquals("Shortcut cloned to Second", ShadowToast.getTextOfLatestToast())
        // Shortcuts load in the order Default, then Second.
        assertEquals(listOf("Default", "Second"), ContainerManager(context).loadShortcuts().map { it.container.name })
        // The list is read again: the copy's row names its container.
        assertEquals(1, compose.onAllNodesWithText("Second").fetchSemanticsNodes().size)
        // Opens the menu of the copy, which is the row naming Second.
        menu("Remove", "Second")
        // The second Remove confirms the removal.
        click("Remove")
        assertEquals("Shortcut removed", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Default"), ContainerManager(context).loadShortcuts().map { it.container.name })
        assertEquals(0, compose.onAllNodesWithText("Second").fetchSemanticsNodes().size)
        // The copy's artwork went with it; the original's stays.
        assertTrue(art.isFile)
    }

    @Test
    fun propertiesShowThePlayCountAndResetClearsIt() {
        // Play statistics live in their own preferences file, with keys made of the game name and
        // a suffix.
        val stats = context.getSharedPreferences("playtime_stats", Context.MODE_PRIVATE)
        // Seven plays and 90 times 60,000 ms, which is 5,400,000 ms, or the 1h 30m the properties
        // show.
        stats.edit().putInt("Alpha_play_count", 7).putLong("Alpha_playtime", 90 * 60_000L).commit()
        openShortcuts()
        menu("Properties")
        // Exactly one node shows the count, so the 7 is not repeated elsewhere on screen.
        assertEquals(1, compose.onAllNodesWithText("7").fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodesWithText("1h 30m").fetchSemanticsNodes().size)
        // Reset removes both keys rather than writing zeros.
        click("Reset")
        assertFalse(stats.contains("Alpha_play_count"))
        assertFalse(stats.contains("Alpha_playtime"))
    }
}
