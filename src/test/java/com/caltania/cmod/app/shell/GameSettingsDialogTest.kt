/*
 * Drives the launcher activity under Robolectric. It opens a custom game's settings dialog with
 * the game card's Settings button, and checks each action's effect on stored state, not only on
 * the screen: the shortcut's saved extras, the intent that starts the display activity, pinned
 * home shortcuts, toasts, the library read from the database and cached store artwork files. Every
 * test starts from the base class's fresh database and Default container. openSettingsOf starts
 * the hub only when no controller exists yet, so a test can start it first, or reopen the dialog
 * later, without building a second activity.
 */
package com.caltania.cmod.app.shell

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.pm.ShortcutManagerCompat
import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.feature.shortcuts.LibraryShortcutUtils
import com.caltania.cmod.feature.stores.steam.events.AndroidEvent
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The library's game settings dialog and the library's artwork upkeep, through the launcher activity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class GameSettingsDialogTest : HubActivityTest() {
    /** Starts the hub on custom game [name] and opens its settings with the capsule's button. */
    private fun openSettingsOf(name: String): UnifiedActivity {
        // Reusing the running controller keeps one activity across reopenings; startHub would add
        // the custom game again and build a new activity.
        if (controller == null) startHub(name)
        // The selected card's button, in the scrolled library (the top bar has one too).
        val button = hasContentDescription("Settings") and hasAnyAncestor(hasScrollAction())
        // The card is composed after the library is read, so the click waits until the button
        // exists.
        idleUntil { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(button).performClick()
        compose.waitForIdle()
        return controller!!.get()
    }

    /**
     * single() fails unless exactly one shortcut is stored, so every read also checks that no
     * second launcher was written; each call reloads from disk through a new ContainerManager.
     */
    private fun launcher(): Shortcut = ContainerManager(context).loadShortcuts().single()

    @Test
    fun settingsEditsTheLauncherAndBootToDesktopStartsItsContainer() {
        // The activity is kept because the second openSettingsOf reuses it, and the started intent
        // is read from it below.
        val activity = openSettingsOf("Alpha")
        click("Settings")
        assertTrue(ShadowDialog.getLatestDialog() is com.caltania.cmod.feature.shortcuts.ShortcutSettingsComposeDialog)
        // The dialog's last text field takes the new arguments; after OK they must be stored as
        // the shortcut's execArgs extra.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("-windowed")
        click("OK")
        assertEquals("-windowed", launcher().getExtra("execArgs"))

        openSettingsOf("Alpha")
        // Boot to desktop must start the display activity for the shortcut's container and leave
        // out shortcut_path, so only the container starts, not the game.
        click("Boot to desktop")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.caltania.cmod.runtime.display.XServerDisplayActivity", intent.component?.className)
        // The default -1 only comes back when the container_id extra is missing.
        assertEquals(launcher().container.id, intent.getIntExtra("container_id", -1))
        assertFalse(intent.hasExtra("shortcut_path"))
    }

    @Test
    fun pinsTheHomeShortcutThenRemovesIt() {
        openSettingsOf("Alpha")
        click("Shortcut")
        // Pinning completes after the click, so the test waits until the pin is visible before
        // reading the pinned shortcut.
        idleUntil { LibraryShortcutUtils.hasPinnedHomeShortcut(context, launcher()) }
        // The pinned shortcut's intent carries shortcut_path, the extra that Boot to desktop
        // leaves out.
        assertTrue(ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_PINNED).single().intent.hasExtra("shortcut_path"))

        // Pinning leaves the dialog open: close it and open it again to read the pin.
        compose.onNodeWithText("\u2715").performClick()
        compose.waitForIdle()
        openSettingsOf("Alpha")
        // Index 0 takes the first of several Remove nodes, here the shortcut's; click would take
        // the last one.
        compose.onAllNodesWithText("Remove")[0].performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Remove the home screen shortcut of Alpha?").assertExists()
        // click's last-node choice reaches the confirmation's Remove button, shown over the
        // dialog.
        click("Remove")
        // The toast appears only once the removal has finished, so its text is read after waiting
        // for it.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Shortcut removed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cloudSavesTabShowsTheCloudSavesCard() {
        openSettingsOf("Alpha")
        click("Cloud saves")
        // The Cloud saves tab replaces the dialog's page with the cloud saves card; its Close
        // brings back the page with Boot to desktop.
        compose.onNodeWithText("Backup history").assertExists()
        click("Close")
        compose.onNodeWithText("Boot to desktop").assertExists()
    }

    @Test
    fun removesACustomGameFromTheLibrary() {
        openSettingsOf("Alpha")
        click("Remove")
        // The first Remove is the dialog's entry, and it asks for confirmation before anything is
        // deleted.
        compose.onNodeWithText("Remove Alpha from the library?").assertExists()
        click("Remove")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Alpha uninstalled", ShadowToast.getTextOfLatestToast())
        // The shortcut is gone from disk, not only from the screen.
        assertTrue(ContainerManager(context).loadShortcuts().isEmpty())
        idleUntil { runCatching { compose.onNodeWithText("Alpha").assertDoesNotExist() }.isSuccess }
        compose.onNodeWithText("Alpha").assertDoesNotExist()
    }

    @Test
    fun uninstallingASteamGameDropsItsCardAtOnce() {
        // The folder name matches installDir below, so the uninstall has this directory to delete.
        val dir = File(context.filesDir, "Steam/steamapps/common/Valley").apply { mkdirs() }
        // runBlocking finishes the database writes before the hub starts and reads the library.
        kotlinx.coroutines.runBlocking {
            val db = com.caltania.cmod.app.db.PluviaDatabase.getInstance(context)
            db.steamAppDao().insertAll(listOf(com.caltania.cmod.feature.stores.steam.data.SteamApp(id = 70, name = "Valley", installDir = "Valley")))
            db.appInfoDao().insert(com.caltania.cmod.feature.stores.steam.data.AppInfo(70, isDownloaded = true))
        }
        // The service is created before the hub and destroyed at the end of the test.
        val steam = Robolectric.buildService(com.caltania.cmod.feature.stores.steam.service.SteamService::class.java).create()
        // The hub is started here so that openSettingsOf reuses it; the name it passes is then
        // unused.
        startHub("Alpha")
        // Valley comes before Alpha, selected, once the library has read it.
        idleUntil { compose.onAllNodesWithText("Valley").fetchSemanticsNodes().isNotEmpty() }
        openSettingsOf("Alpha")
        // The first click hits the dialog's Uninstall entry, and the second hits the
        // confirmation's button, since each click takes the last node with that text.
        click("Uninstall")
        click("Uninstall")
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Valley uninstalled", ShadowToast.getTextOfLatestToast())
        assertFalse(dir.exists())
        // The card leaves the library without a restart of the hub.
        idleUntil { compose.onAllNodesWithText("Valley").fetchSemanticsNodes().isEmpty() }
        steam.destroy()
    }

    @Test
    fun libraryDropsCachedStoreArtworkThatCustomArtworkHides() {
        // Only the file's path is used, written into the desktop entry as the custom grid and list
        // art.
        val art = File(context.filesDir, "art.png").apply { writeText("png") }
        kotlinx.coroutines.runBlocking {
            com.caltania.cmod.app.db.PluviaDatabase.getInstance(context).gogGameDao()
                .insert(com.caltania.cmod.feature.stores.gog.data.GOGGame(id = "7", title = "Hill", isInstalled = true, installPath = context.filesDir.path))
        }
        // The only container is the base class's Default one; its desktop folder holds the
        // shortcut files the library reads.
        val container = ContainerManager(context).containers.single().apply { desktopDir.mkdirs() }
        // The entry ties the shortcut to GOG game 7 and gives custom grid and list art, but no
        // carousel art yet.
        File(container.desktopDir, "Hill.desktop").writeText(
            "[Desktop Entry]\nName=Hill\nExec=wine hill.exe\n\n[Extra Data]\ngame_source=GOG\ngog_id=7\n" +
                "library_artwork_grid=$art\nlibrary_artwork_list=$art\n",
        )
        // One file stands for each cached store artwork slot of GOG game 7.
        val cached = File(context.filesDir, "store_artwork/gog/7").apply { mkdirs() }
        for (slot in listOf("header", "capsule")) File(cached, slot).writeText(slot)
        // The activity is built directly rather than through startHub, so no custom game is added
        // and Hill is the only shortcut.
        controller = Robolectric.buildActivity(UnifiedActivity::class.java).setup()
        // Grid and list both show the custom art, so the wide header goes; the carousel's capsule stays.
        idleUntil { !File(cached, "header").exists() }
        assertFalse(File(cached, "header").exists())
        assertTrue(File(cached, "capsule").exists())
        // Carousel art given while the library shows hides the capsule once told, without a reload.
        File(container.desktopDir, "Hill.desktop").appendText("library_artwork_carousel=$art\n")
        // The event tells the running library to reread the artwork; the capsule is then removed
        // while the activity stays up.
        PluviaApp.events.emit(AndroidEvent.LibraryArtworkChanged)
        idleUntil { !File(cached, "capsule").exists() }
    }
}
