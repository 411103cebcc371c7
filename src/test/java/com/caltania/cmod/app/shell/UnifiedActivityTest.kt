/*
 * Drives UnifiedActivity under Robolectric at a 960x540 landscape size and checks the hub's
 * features end to end: library order in each layout mode, drawer options that write the
 * unified_hub preferences, export to frontend files, the add-custom-game dialog, the glasses
 * sheet, and launches of custom, Steam, GOG and Epic games. Most tests first seed state such as
 * preferences, containers, database rows or files, then call start(). start() closes any earlier
 * activity and builds a fresh one. Results are read back from preferences, toasts, started
 * intents, dialogs and the glasses device. Work that finishes off the main thread is awaited with
 * idleUntil or waitForIdle before any assertion.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.caltania.cmod.feature.shortcuts.FrontendExporter
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.display.GlassesDevice
import com.caltania.cmod.runtime.display.GlassesManager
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

/** The hub's jobs, each through the launcher activity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class UnifiedActivityTest : HubActivityTest() {
    // One activity at a time: each start closes the one before.
    private fun start(): UnifiedActivity {
        closeHub()
        // setup() takes the activity through create, start and resume, so its content exists on
        // return. The controller is kept so tests can read the activity or recreate it.
        controller = Robolectric.buildActivity(UnifiedActivity::class.java).setup()
        // Waits for the first composition, so callers can query nodes at once.
        return controller!!.get().also { compose.waitForIdle() }
    }

    // Drawer entries sit in a scrolled column: bring each into view before the tap.
    private fun drawerClick(text: String) {
        // onLast takes the final node with this text, so a label that also appears earlier in the
        // tree does not make the lookup fail for having several matches.
        compose.onAllNodesWithText(text).onLast().performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Starts the hub once to reach addCustomGame. Each name gets an exe path and a game folder
     * built from it; for example, Alpha gets /games/Alpha/Alpha.exe in /games/Alpha. Tests call
     * start() again afterwards so a fresh activity loads the added games.
     */
    private fun addGames(vararg names: String) {
        val activity = start()
        for (name in names) activity.addCustomGame(context, name, "/games/$name/$name.exe", "/games/$name")
    }

    @Test
    fun libraryShowsCustomGamesLastPlayedFirstInEachLayout() {
        addGames("Alpha", "Beta")
        // Last-played times are keyed as <name>_last_played. Beta's 200 is later than Alpha's 100,
        // so Beta must sort first in every layout.
        context.getSharedPreferences("playtime_stats", Context.MODE_PRIVATE).edit()
            .putLong("Alpha_last_played", 100L).putLong("Beta_last_played", 200L).commit()
        for (mode in LibraryLayoutMode.entries) {
            // The layout is written before start(), so each new activity opens in that mode. The
            // loop covers every LibraryLayoutMode entry.
            context.getSharedPreferences("unified_hub", Context.MODE_PRIVATE).edit().putString("layout_mode", mode.name).commit()
            val activity = start()
            // The library is read off the main thread: wait for its cards.
            idleUntil { compose.onAllNodesWithText("Beta").fetchSemanticsNodes().isNotEmpty() }
            // positionInRoot gives each card's top-left corner in root coordinates. The assertion
            // below compares x or y, depending on the layout.
            val beta = compose.onNodeWithText("Beta").fetchSemanticsNode().positionInRoot
            val alpha = compose.onNodeWithText("Alpha").fetchSemanticsNode().positionInRoot
            // The game played last comes first: left of the other, or above it in the list.
            assertTrue(mode.name, if (mode == LibraryLayoutMode.LIST) beta.y < alpha.y else beta.x < alpha.x)
            // The selected name is not checked in CAROUSEL. In the other layouts, the first card,
            // Beta, must be the selection.
            if (mode != LibraryLayoutMode.CAROUSEL) assertEquals(mode.name, "Beta", activity.selectedSteamAppName)
            // Only custom games were added, so the selected source is CUSTOM.
            assertEquals("CUSTOM", activity.selectedLibrarySource)
            assertEquals(mode, activity.currentLibraryLayoutMode)
        }
    }

    @Test
    fun drawerSetsLayoutImmersiveAndFiltersExportsAndExits() {
        addGames("Alpha")
        val activity = start()
        val prefs = context.getSharedPreferences("unified_hub", Context.MODE_PRIVATE)
        // The drawer is opened from the Menu button. It is opened again after List, while the
        // later entries are tapped without reopening it.
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForIdle()
        drawerClick("List")
        // Picking List stores the enum name LIST under layout_mode.
        assertEquals("LIST", prefs.getString("layout_mode", null))
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForIdle()
        drawerClick("Immersive mode")
        assertTrue(prefs.getBoolean("immersive_mode", false))
        // Store visibility is read with a default of true, so tapping Epic must write false. The
        // DLC filter is read with a default of false, so tapping it must write true.
        drawerClick("Epic")
        assertFalse(prefs.getBoolean("store_visible_epic", true))
        drawerClick("DLC")
        assertTrue(prefs.getBoolean("content_filter_dlc", false))
        drawerClick("Export to frontend")
        // Export writes one <name>.cmod file per game into the folder resolveExportDir returns.
        val exported = File(FrontendExporter.resolveExportDir(context), "Alpha.cmod")
        // The toast marks the end of the export, so the file is read only after it appears.
        idleUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null }
        assertTrue(exported.readText().contains("shortcut_name=Alpha"))
        // The toast gives the count (one game) and the folder that holds Alpha.cmod.
        assertEquals("Exported 1 games to ${exported.parent}", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        drawerClick("Exit")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun exportKeepsAFileForEachOfTwoSameNamedLaunchersInTwoContainers() {
        addGames("Alpha")
        // The launcher lookup below finds one whose container is the copy, so the duplicate
        // carries its own Alpha launcher and two launchers share the name.
        val manager = ContainerManager(context)
        val copy = manager.duplicateContainer(manager.containers.single())
        // The same game's launcher in a second container, with its own library id.
        manager.loadShortcuts().single { it.container == copy }
            .apply { putExtra("uuid", java.util.UUID.randomUUID().toString()) }.saveData()
        start()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForIdle()
        drawerClick("Export to frontend")
        idleUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null }
        val dir = FrontendExporter.resolveExportDir(context)!!
        // Both launchers are named Alpha, yet both are counted.
        assertEquals("Exported 2 games to $dir", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // Each export file has one shortcut_path line. Two distinct paths show that neither file
        // replaced the other.
        val paths = dir.listFiles()!!.map { file -> file.readLines().single { it.startsWith("shortcut_path=") } }
        assertEquals(2, paths.toSet().size)
    }

    /** Opens the add-custom-game dialog and picks Games/Quest/quest.exe. */
    private fun pickQuestInTheAddDialog() {
        compose.onNodeWithContentDescription("Add Custom Game").performClick()
        compose.waitForIdle()
        // The picker walks into Games, then Quest, and picks quest.exe, which each caller writes
        // under external storage before start().
        click("Select an executable and enter a name")
        click("Games")
        click("Quest")
        click("quest.exe")
        click("OK")
    }

    @Test
    fun addsACustomGameThroughTheDialog() {
        // The exe must exist before the dialog opens so the file picker can list it.
        val exe = File(Environment.getExternalStorageDirectory(), "Games/Quest/quest.exe").apply { parentFile!!.mkdirs(); writeText("MZ") }
        val activity = start()
        pickQuestInTheAddDialog()
        // The last text-editable node is the name field. Replacing its text sets the new game's
        // name.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Quest Deluxe")
        click("Add")
        // The library reloads off the main thread, then selects the new game.
        idleUntil { activity.selectedSteamAppName == "Quest Deluxe" && compose.onAllNodesWithText("Quest Deluxe").fetchSemanticsNodes().isNotEmpty() }
        // Exactly one launcher exists. It stores the typed name as custom_name and the exe's
        // parent folder as custom_game_folder.
        val shortcut = ContainerManager(context).loadShortcuts().single()
        assertEquals("Quest Deluxe", shortcut.getExtra("custom_name"))
        assertEquals(exe.parent, shortcut.getExtra("custom_game_folder"))
    }

    @Test
    fun addingAGameWithNoContainerSaysOnlyThatThereIsNone() {
        File(Environment.getExternalStorageDirectory(), "Games/Quest/quest.exe").apply { parentFile!!.mkdirs(); writeText("MZ") }
        // Removing the only container leaves the add with no container to go into.
        ContainerManager(context).let { it.removeContainer(it.containers.single()) }
        start()
        pickQuestInTheAddDialog()
        click("Add")
        // The dialog closes after the add's toasts.
        idleUntil { compose.onAllNodesWithText("Add").fetchSemanticsNodes().isEmpty() }
        // One toast in total: the missing container is the only message.
        assertEquals(1, org.robolectric.shadows.ShadowToast.shownToastCount())
        assertEquals("No containers yet. Create one in Settings first.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFirstStartWithoutTheSystemImageOpensTheSetupWizardOnce() {
        // Deleting the image's root folder makes this start behave as a first start without the
        // system image.
        com.caltania.cmod.runtime.system.ImageFs.find(context).rootDir.delete()
        start()
        // nextStartedActivity removes the first queued started activity and returns it.
        val wizard = shadowOf(controller!!.get()).nextStartedActivity
        assertEquals(com.caltania.cmod.feature.setup.SetupWizardActivity::class.java.name, wizard.component?.className)
        // recreate builds a new instance from the same controller. That instance must start
        // nothing, so the wizard opens only once.
        controller!!.recreate()
        assertEquals(null, shadowOf(controller!!.get()).nextStartedActivity)
    }

    @Test
    fun glassesSheetFromTheHubSendsItsSettingsToTheGlasses() {
        // Attaching a device named XR One gives the hub a button with that content description,
        // which opens the sheet.
        GlassesDevice.attach("XR One")
        start()
        compose.onNodeWithContentDescription("XR One").performClick()
        compose.waitForIdle()
        click("90")
        click("Sunblock")
        // Moves the first slider on the sheet to 7 through its SetProgress semantics action.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(7f) }
        compose.waitForIdle()
        // The stored settings hold the picked refresh rate and sunblock, and 3D stays off. Each
        // setting is also mirrored on GlassesDevice.
        assertEquals(GlassesManager.Settings(refreshHz = 90, sunblock = true, threeD = false), GlassesManager(context).settings.value)
        assertEquals(90, GlassesDevice.refreshHz)
        assertTrue(GlassesDevice.sunblock)
        assertEquals(7, GlassesDevice.brightness)
        compose.onNodeWithText("100%").assertExists()
        // GlassesDevice is reached without an instance, so the device is detached here rather than
        // left attached.
        GlassesDevice.detach()
    }

    // Background work posts back to the main thread: run it until [done] holds.

    @Test
    fun launchesACustomGameInTheXServerDisplayWithItsLauncher() {
        addGames("Alpha")
        val activity = start()
        val cm = ContainerManager(activity)
        // The game is looked up by launcher name through the given ContainerManager.
        activity.launchCustomGame(activity, cm, "Alpha")
        // peekNextStartedActivity waits without taking the intent off the queue. The next line
        // removes it.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        val shortcut = cm.loadShortcuts().single()
        assertEquals("com.caltania.cmod.runtime.display.XServerDisplayActivity", intent.component?.className)
        // The display gets the launcher's container id, file path and name as extras.
        assertEquals(shortcut.container.id, intent.getIntExtra("container_id", -1))
        assertEquals(shortcut.file.path, intent.getStringExtra("shortcut_path"))
        assertEquals("Alpha", intent.getStringExtra("shortcut_name"))
        // A launcher with a game folder gets the prefix's C: and Z: drives before it starts.
        assertTrue(java.nio.file.Files.isSymbolicLink(File(shortcut.container.rootDir, ".wine/dosdevices/z:").toPath()))

        // A name with no launcher produces a toast and no started activity.
        activity.launchCustomGame(activity, cm, "Missing")
        idleUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Custom game shortcut not found: Missing", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    /** Makes the Default container run a Wine package installed from a local file. */
    private fun installWineForDefaultContainer() = installWineFor(context, ContainerManager(context).containers.single())

    /**
     * Waits for the next started activity, removes it and checks that it is the X server display.
     * After each store launch the queue is therefore empty for the next check.
     */
    private fun startedDisplay(activity: UnifiedActivity): android.content.Intent {
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.caltania.cmod.runtime.display.XServerDisplayActivity", intent.component?.className)
        return intent
    }

    @Test
    fun launchesSteamGogAndEpicGamesOrPromptsForSetupWithoutAUsableContainer() {
        val steamDir = File(context.filesDir, "games/Valley").apply { mkdirs() }
        // The info file's primary play task points to bin/hill.exe. Its 7 matches the GOG id used
        // below.
        val gogDir = File(context.filesDir, "games/Hill").apply { File(this, "bin").mkdirs(); File(this, "bin/hill.exe").writeText("x") }
        File(gogDir, "goggame-7.info").writeText("""{"playTasks":[{"isPrimary":true,"path":"bin\\hill.exe"}]}""")
        val epicDir = File(context.filesDir, "games/Lake").apply { mkdirs(); File(this, "lake.exe").writeText("x") }
        // Steam and Epic rows are inserted before start(), so the library loads them.
        val db = com.caltania.cmod.app.db.PluviaDatabase.getInstance(context)
        kotlinx.coroutines.runBlocking {
            db.steamAppDao().insertAll(listOf(com.caltania.cmod.feature.stores.steam.data.SteamApp(id = 70, name = "Valley", installDir = steamDir.path)))
            db.epicGameDao().insert(com.caltania.cmod.feature.stores.epic.data.EpicGame(id = 5, title = "Lake", isInstalled = true, installPath = epicDir.path, executable = "lake.exe"))
        }
        val activity = start()
        // The Steam row is read back through its DAO, so the launch gets it as stored.
        val steam = db.steamAppDao().let { kotlinx.coroutines.runBlocking { it.findApp(70) } }!!

        // The Default container has no Wine: the setup prompt opens the wizard instead of a launch.
        activity.launchSteamGame(activity, ContainerManager(activity), steam)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as com.caltania.cmod.shared.ui.dialog.ContentDialog).binding.BTConfirm.performClick()
        assertEquals(com.caltania.cmod.feature.setup.SetupWizardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        installWineForDefaultContainer()
        val cm = ContainerManager(activity)
        // The extra argument reaches the display as steam_join_connect.
        activity.launchSteamGame(activity, cm, steam, "+connect 10.0.0.1")
        var intent = startedDisplay(activity)
        // Each launch writes a launcher tagged with game_source, so each store's launcher can be
        // found by its tag.
        val steamShortcut = cm.loadShortcuts().single { it.getExtra("game_source") == "STEAM" }
        assertEquals(steamShortcut.file.path, intent.getStringExtra("shortcut_path"))
        assertEquals(steamShortcut.container.id, intent.getIntExtra("container_id", -1))
        assertEquals("+connect 10.0.0.1", intent.getStringExtra("steam_join_connect"))

        activity.launchGogGame(activity, cm, com.caltania.cmod.feature.stores.gog.data.GOGGame(id = "7", title = "Hill", isInstalled = true, installPath = gogDir.path))
        intent = startedDisplay(activity)
        assertEquals("Hill", intent.getStringExtra("shortcut_name"))
        val gogShortcut = cm.loadShortcuts().single { it.getExtra("game_source") == "GOG" }
        assertEquals(gogShortcut.file.path, intent.getStringExtra("shortcut_path"))
        // The GOG launcher names the exe taken from the info file's primary task.
        assertTrue(gogShortcut.file.readText().contains("hill.exe"))

        // An Epic game goes through launchSteamGame as a SteamApp whose id is EPIC_ID_OFFSET plus
        // its Epic id. The launcher stores app_id 5, the id without the offset.
        activity.launchSteamGame(activity, cm, com.caltania.cmod.feature.stores.steam.data.SteamApp(id = UnifiedActivity.EPIC_ID_OFFSET + 5, name = "Lake"))
        intent = startedDisplay(activity)
        assertEquals("Lake", intent.getStringExtra("shortcut_name"))
        assertEquals("5", cm.loadShortcuts().single { it.getExtra("game_source") == "EPIC" }.getExtra("app_id"))
    }

    @Test
    fun buttonALaunchesTheSelectedGogGameIntoItsSession() {
        installWineForDefaultContainer()
        val gogDir = File(context.filesDir, "games/Hill").apply { File(this, "bin").mkdirs(); File(this, "bin/hill.exe").writeText("x") }
        File(gogDir, "goggame-7.info").writeText("""{"playTasks":[{"isPrimary":true,"path":"bin\\hill.exe"}]}""")
        kotlinx.coroutines.runBlocking {
            com.caltania.cmod.app.db.PluviaDatabase.getInstance(context).gogGameDao()
                .insert(com.caltania.cmod.feature.stores.gog.data.GOGGame(id = "7", title = "Hill", isInstalled = true, installPath = gogDir.path))
        }
        val activity = start()
        // GOG is the only source with a game, so it becomes the selection once the library loads.
        idleUntil { activity.selectedLibrarySource == "GOG" }
        // A single ACTION_DOWN of gamepad button A launches the selected game.
        activity.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BUTTON_A))
        assertEquals("Hill", startedDisplay(activity).getStringExtra("shortcut_name"))
    }

    @Test
    fun storeLaunchesStopAtAMissingGameOrALauncherWhoseContainerCannotRun() {
        val activity = start()
        // This GOG row has no install, so the launch stops with a toast that names the title.
        activity.launchGogGame(activity, ContainerManager(activity), com.caltania.cmod.feature.stores.gog.data.GOGGame(id = "8", title = "Gone"))
        idleUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Game not installed: Gone", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())

        // An Epic launcher made before, in a container whose Wine is not installed (another is): the prompt asks for that Wine.
        installWineForDefaultContainer()
        val epicDir = File(context.filesDir, "games/Lake").apply { mkdirs(); File(this, "lake.exe").writeText("x") }
        kotlinx.coroutines.runBlocking {
            com.caltania.cmod.app.db.PluviaDatabase.getInstance(context).epicGameDao()
                .insert(com.caltania.cmod.feature.stores.epic.data.EpicGame(id = 6, title = "Lake", isInstalled = true, installPath = epicDir.path, executable = "lake.exe"))
        }
        val container = ContainerManager(context).containers.single()
        container.setWineVersion("wine-8.0-1")
        container.saveData()
        container.desktopDir.mkdirs()
        // A hand-written launcher carries game_source EPIC and app_id 6, the same keys the
        // launches above write.
        File(container.desktopDir, "Lake.desktop").writeText("[Desktop Entry]\nName=Lake\nExec=wine lake.exe\n\n[Extra Data]\ngame_source=EPIC\napp_id=6\n")
        activity.launchSteamGame(activity, ContainerManager(activity), com.caltania.cmod.feature.stores.steam.data.SteamApp(id = UnifiedActivity.EPIC_ID_OFFSET + 6, name = "Lake"))
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as com.caltania.cmod.shared.ui.dialog.ContentDialog).binding.BTConfirm.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(com.caltania.cmod.feature.setup.SetupWizardActivity::class.java.name, started.component?.className)
        // The wizard opens on its components page.
        assertEquals(com.caltania.cmod.feature.setup.SetupWizardActivity.PAGE_COMPONENTS, started.getIntExtra(com.caltania.cmod.feature.setup.SetupWizardActivity.EXTRA_PAGE, -1))
        // Nothing else starts after the wizard, so no display launch follows the prompt.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
