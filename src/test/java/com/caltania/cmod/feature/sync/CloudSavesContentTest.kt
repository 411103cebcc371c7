/*
 * Drives CloudSavesContent on a Robolectric activity through two flows: a Google backup whose
 * history entry is renamed and then restored over a changed save, and a Steam import of a picked
 * file that does not exist, which must end in the failure toast. The work runs asynchronously, so
 * each step waits up to five seconds with waitUntil for visible text, a file's contents or a toast
 * before going on. count feeds those waits because it returns zero instead of failing when no node
 * matches.
 */
package com.caltania.cmod.feature.sync

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.caltania.cmod.R
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.GameSource
import com.caltania.cmod.feature.sync.ui.CloudSavesContent
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut
import com.caltania.cmod.shared.theme.WinNativeTheme
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CloudSavesContentTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    // The dialogs the test opened post their closing to the main looper; run it so later classes do not stall.
    @After
    fun tearDown() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * fetchSemanticsNodes on an empty match gives size 0 rather than throwing, which suits a
     * waitUntil predicate that runs before the node appears.
     */
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    @Test
    fun backsUpToGoogleThenRenamesAndRestoresFromTheHistory() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Container 7 is built directly, with its root at filesDir/containers/7.
        val container = Container(7, File(activity.filesDir, "containers/7"))
        // The save sits in the prefix user's Saved Games folder. Its text "kept" is what the
        // restore at the end must bring back.
        val save = File(container.rootDir, ".wine/drive_c/users/xuser/Saved Games/Game/1.sav").apply { parentFile!!.mkdirs(); writeText("kept") }
        val desktop = File(container.rootDir, "Desktop/Game.desktop").apply { parentFile!!.mkdirs(); writeText("[Desktop Entry]\nName=Game\n") }
        activity.setContent {
            WinNativeTheme {
                CloudSavesContent(
                    activity, false, true, false, GameSource.CUSTOM, "7_Game", "Game", Shortcut(container, desktop),
                    {}, {}, {}, false, false, {},
                )
            }
        }
        // The empty-history text appearing marks the end of the first load, before any button is
        // used.
        rule.waitUntil(5_000) { count("No backups yet.") > 0 }
        rule.onNodeWithText("Back up to Google").performScrollTo().performClick()
        // Rename appears only once a history entry exists, so it signals that the backup finished.
        rule.waitUntil(5_000) { count("Rename") > 0 }

        rule.onNodeWithText("Rename").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNode(hasSetTextAction()).performTextReplacement("first run")
        // The new name is confirmed with Save, then the test waits for "first run" to be shown in
        // the history.
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(5_000) { count("first run") > 0 }

        // The save is changed on disk so that the restore has a visible effect.
        save.writeText("overwritten")
        rule.onNodeWithText("Restore").performScrollTo().performClick()
        // After the first Restore there are two Restore nodes, and the second one is clicked.
        rule.onAllNodes(hasText("Restore"))[1].performClick()
        // Waiting on the file's contents, not on the UI, because the restore's result is on disk.
        rule.waitUntil(5_000) { save.readText() == "kept" }
        assertEquals("kept", save.readText())
    }

    @Test
    fun aPickedSteamSaveThatCannotBeOpenedShowsTheImportFailedNotice() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Created through ContainerManager, so the container exists on disk with its own desktop
        // folder.
        val container = ContainerManager(activity).createContainer("Steam")
        val desktop = File(container.desktopDir, "Game.desktop")
        // The Extra Data section marks the shortcut as Steam with app_id 10, the same id passed
        // below as the game's identifier.
        desktop.writeText("[Desktop Entry]\nName=Game\n\n[Extra Data]\ngame_source=STEAM\napp_id=10\n")
        activity.setContent {
            WinNativeTheme {
                CloudSavesContent(
                    activity, false, true, false, GameSource.STEAM, "10", "Game", Shortcut(container, desktop),
                    {}, {}, {}, false, false, {},
                )
            }
        }
        rule.onNodeWithText("Import save files").performScrollTo().performClick()
        // The Import click started an activity for result; Robolectric records it, and
        // receiveResult answers it with a Uri to a file that was never created.
        val picker = shadowOf(activity).nextStartedActivityForResult
        val missing = Uri.fromFile(File(activity.filesDir, "missing.sav"))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(missing))
        // The looper is idled inside the predicate so that work posted to the paused main looper
        // runs between checks until a toast is shown.
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.cloud_saves_steam_push_failed), ShadowToast.getTextOfLatestToast())
    }
}
