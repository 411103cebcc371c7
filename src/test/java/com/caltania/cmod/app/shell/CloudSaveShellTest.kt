/*
 * Drives UnifiedActivity under Robolectric and a Compose rule through a Steam game's cloud saves.
 * setUp clears the database and starts SteamService, then waits for its connection and the game's
 * app info. It builds a Steam container with a desktop shortcut for app 10, pushes a save reading
 * "cloud", then rewrites it locally as "local". Tests launch the game or open its library detail,
 * pump the main looper with idleUntil, and check the dialog, the started activity and the save's
 * text.
 */
package com.caltania.cmod.app.shell

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.feature.sync.ui.pushSavesOk
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut
import com.caltania.cmod.runtime.display.XServerDisplayActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * A Steam game whose local and cloud saves both changed: its launch's cloud sync (the conflict dialog, a save on one
 * side only) and client state, the upload when its session ends, and the library detail's download.
 */
@RunWith(RobolectricTestRunner::class)
class CloudSaveShellTest {
    /**
     * The rule is empty because content is set on the activity built below, so it makes no
     * activity of its own.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Lazy, so the activity is built only when setUp first uses it, after the database is cleared
     * and the image folder exists.
     */
    private val controller by lazy { Robolectric.buildActivity(UnifiedActivity::class.java).setup() }
    private val activity get() = controller.get()
    private lateinit var steam: ServiceController<SteamService>
    private lateinit var shortcut: Shortcut
    private lateinit var save: File
    private lateinit var account: File

    @Before
    fun setUp() = runBlocking {
        // Room refuses clearAllTables on the main thread, so it runs on IO and is waited for.
        runBlocking(Dispatchers.IO) { PluviaDatabase.getInstance().clearAllTables() }
        // The system image is in place, as the setup wizard's install leaves it: the hub opens no wizard.
        com.caltania.cmod.runtime.system.ImageFs.find(androidx.test.core.app.ApplicationProvider.getApplicationContext()).rootDir.mkdirs()
        account = tmp.newFolder("account")
        writeSteamAccount(activity, account, "Game")
        steam = Robolectric.buildService(SteamService::class.java).create()
        // Polls every 20 ms for up to 10 seconds; on a timeout, withTimeout throws and setUp
        // fails.
        withTimeout(10_000) { while (!SteamService.isConnected) delay(20) }
        assertTrue(SteamService.login("gabe", "pw").success)
        withTimeout(10_000) { while (SteamService.getAppInfoOf(10) == null) delay(20) }
        val container = ContainerManager(activity).createContainer("Steam")
        installWineFor(activity, container)
        val desktop = File(container.desktopDir, "Game.desktop")
        desktop.writeText("[Desktop Entry]\nName=Game\n\n[Extra Data]\ngame_source=STEAM\napp_id=10\n")
        shortcut = Shortcut(container, desktop)
        // The save lies under the container's Steam userdata folder for the logged-in account and
        // app 10.
        save = File(container.rootDir, ".wine/drive_c/Program Files (x86)/Steam/userdata/${SteamService.getUserSteamId()!!.accountID}/10/remote/1.sav")
        save.parentFile!!.mkdirs()
        save.writeText("cloud")
        // Pushed while the file reads "cloud", so the cloud copy holds that text.
        assertTrue(pushSavesOk(activity, shortcut))
        // Changed here after the cloud moved on: the saves conflict.
        File(SteamService.getAppDirPath(10)).mkdirs()
        save.writeText("local")
        SteamService.instance!!.changeNumbersDao.deleteByAppId(10)
    }

    @After
    fun tearDown() {
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        controller.pause().stop().destroy()
        steam.destroy()
        // Runs whatever teardown posted to the main looper before the next test begins.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs the main looper's pending work and sleeps 20 ms, repeating until check holds or 15
     * seconds pass. The closing assert fails the test on a timeout.
     */
    private fun idleUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(check())
    }

    /**
     * Each launch uses a fresh ContainerManager and a SteamApp with only id 10 and a name.
     */
    private fun launch() = activity.launchSteamGame(activity, ContainerManager(activity), SteamApp(id = 10, name = "Game"))

    @Test
    fun aConflictAtLaunchShowsTheDialogAndAppliesTheChoiceBeforeTheGameStarts() {
        launch()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The game has not started while the dialog waits.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        compose.onNodeWithText("Use cloud save").performClick()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(XServerDisplayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Choosing the cloud save replaced the local text before the game started.
        assertEquals("cloud", save.readText())
        // The launch readied the Steam client state the game reads.
        val state = JSONObject(File(account, "client_state.json").readText())
        val game = state.getJSONObject("apps").getJSONObject("10")
        assertEquals(SteamService.getAppDirPath(10), game.getString("installDir"))
        // The game's entry names its install folder and holds an empty workshop list.
        assertEquals("[]", game.getJSONArray("workshop").toString())

        // With cloud sync off for the game, it starts at once.
        save.writeText("local")
        runBlocking { SteamService.instance!!.changeNumbersDao.deleteByAppId(10) }
        // With sync off, no dialog appears and the save keeps its local text.
        activity.setShortcutCloudSyncEnabled(shortcut, false)
        launch()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("local", save.readText())
    }

    @Test
    fun aFirstLaunchWithTheSaveInTheCloudOnlyTakesItWithoutAsking() {
        // With no local save, only the cloud copy exists, so it is taken without asking.
        save.delete()
        launch()
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(0, ShadowDialog.getShownDialogs().size)
        assertEquals("cloud", save.readText())

        // A save made in the session goes up when the session ends, and Steam hears the game closed.
        val session = Robolectric.buildActivity(XServerDisplayActivity::class.java, shadowOf(activity).nextStartedActivity)
        session.setup()
        // The launch file exists while the session runs. Ending the session must upload "played"
        // and remove the file.
        assertTrue(File(account, "cloud/10/launch").isFile)
        save.writeText("played")
        session.pause().stop().destroy()
        idleUntil {
            // singleOrNull requires exactly one uploaded file.
            File(account, "cloud/10/files").listFiles()?.singleOrNull()?.readText() == "played" &&
                !File(account, "cloud/10/launch").exists()
        }
    }

    @Test
    fun theLibraryDetailDownloadsTheCloudSaveAndSaysSo() {
        val app = SteamApp(id = 10, name = "Game")
        activity.setContent {
            Column {
                // The detail's content is built directly, and the composable it returns is run in
                // the Column's scope.
                LibraryGameDetailCloudSavesContent(
                    UnifiedActivity.LibraryDetailPopup.CloudSaves, false, false, false, app, null, 0,
                    activity, activity, MainScope(), mutableStateOf(UnifiedActivity.LibraryDetailPopup.CloudSaves),
                )(this)
            }
        }
        // The card's Steam tiles read their own words.
        for (label in listOf("Download from Steam Cloud", "Upload to Steam Cloud", "Import save files")) {
            compose.onNodeWithText(label).assertExists()
        }
        compose.onNodeWithText("Sync from Steam").performSemanticsAction(SemanticsActions.OnClick)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Saves synced from Steam." }
        // The sync wrote the cloud text back over the local one.
        assertEquals("cloud", save.readText())
    }
}
