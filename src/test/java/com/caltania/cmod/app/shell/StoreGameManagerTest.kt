/*
 * Runs the Epic game manager dialog, the hub's Epic and library tabs and the downloads tab in a
 * Robolectric-built UnifiedActivity. An EpicStubServer serves an account and a library written
 * under a temporary folder. setUp writes a base game, its DLC and another game with seeded random
 * files, points the Epic API base URL at the server, starts EpicService, marks the network online,
 * signs in and syncs, which leaves the stored games in `games`. Tests click compose nodes by their
 * text, pump the main looper with idleUntil until a DownloadCoordinator record or a toast reaches
 * the expected state, and compare installed files byte for byte with the server's build files.
 * tearDown dismisses dialogs and destroys the activity before it idles the looper, stops the
 * service, closes the server and resets the base URL.
 */
package com.caltania.cmod.app.shell

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.app.db.TestDatabase
import com.caltania.cmod.app.service.NetworkMonitor
import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.EpicAuthManager
import com.caltania.cmod.feature.stores.epic.service.EpicConstants
import com.caltania.cmod.feature.stores.epic.service.EpicService
import com.caltania.cmod.feature.stores.epic.service.EpicStubServer
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.display.XServerDisplayActivity
import com.caltania.cmod.shared.io.StorageUtils
import com.caltania.cmod.shared.theme.WinNativeTheme
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowShortcutManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * The game manager dialog's jobs (install with DLC, update, verify, uninstall) and the downloads
 * tab, through the launcher activity against the Epic stand-in servers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1600dp")
class StoreGameManagerTest {
    /**
     * An empty rule: each test builds its own UnifiedActivity, and the rule queries whatever
     * compose content that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Holds the server's file tree and the downloads-tab install folders, and is deleted after
     * each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()
    /**
     * Folder the EpicStubServer is built over; write and item resolve their paths against it, so
     * it has to be assigned before either is called.
     */
    private lateinit var root: File
    private lateinit var server: EpicStubServer
    /**
     * Set by the test that builds an activity, so tearDown can pause, stop and destroy it; stays
     * null otherwise.
     */
    private var controller: ActivityController<UnifiedActivity>? = null
    /**
     * Epic games read back from the database after setUp's sync, keyed by appName: Basegame,
     * Dlcone and Other.
     */
    private lateinit var games: Map<String, EpicGame>
    /**
     * Kept so tearDown can dispose the global write observer; otherwise later test classes would
     * keep posting to a stale looper.
     */
    private var snapshotWrites: androidx.compose.runtime.snapshots.ObserverHandle? = null

    /**
     * Creates the missing parent folders, then overwrites the file with the given bytes.
     */
    private fun write(path: String, bytes: ByteArray) = File(root, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes)

    private fun item(appName: String, json: JSONObject) = write("library/$appName/item.json", json.toString().toByteArray())

    @Before
    fun setUp() {
        // State written outside composition reaches compose through the global snapshot's apply
        // notifications, which an earlier test class may have left to its own main looper.
        val main = android.os.Handler(Looper.getMainLooper())
        // Each global snapshot write posts sendApplyNotifications to this test's main looper, so
        // changes made off the main thread reach compose when that looper is idled.
        snapshotWrites = androidx.compose.runtime.snapshots.Snapshot.registerGlobalWriteObserver {
            main.post { androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications() }
        }
        TestDatabase.reset()
        // The system image is in place, as the setup wizard's install leaves it: the hub opens no wizard.
        com.caltania.cmod.runtime.system.ImageFs.find(app).rootDir.mkdirs()
        EpicAuthManager.logout(app)
        root = tmp.newFolder("epic")
        // The authorizationCode here is the same "code-1" that authenticateWithCode passes below.
        write("account.json", JSONObject().put("accountId", "acc1").put("displayName", "Tester").put("authorizationCode", "code-1").toString().toByteArray())
        // Basegame and Dlcone share namespace ns1, and Dlcone's mainGameItem equals Basegame's
        // catalogItemId cat-base, which links the DLC to its game.
        item("Basegame", JSONObject().put("namespace", "ns1").put("catalogItemId", "cat-base").put("title", "Base Game"))
        // The seeded Random gives the same bytes on every run. At the server's 64 KiB chunk size,
        // 150,000 bytes take three chunks: 65,536 + 65,536 + 18,928.
        write("library/Basegame/builds/1.0/Game.exe", Random(1).nextBytes(150_000))
        item("Dlcone", JSONObject().put("namespace", "ns1").put("catalogItemId", "cat-dlc").put("title", "Base Game DLC").put("mainGameItem", "cat-base"))
        // The DLC file sits in a dlc/ subfolder, which the install test expects to find under the
        // game's own folder; 70,000 bytes make two chunks (65,536 + 4,464).
        write("library/Dlcone/builds/1.0/dlc/content.pak", Random(3).nextBytes(70_000))
        // A second game in its own namespace. The Epic-tab test waits for its title to know that
        // the list has loaded.
        item("Other", JSONObject().put("namespace", "ns2").put("catalogItemId", "cat-other").put("title", "Other Game"))
        write("library/Other/builds/1.0/other.exe", Random(4).nextBytes(10_000))
        server = EpicStubServer(root, chunkSize = 64 * 1024)
        // Sends the app's Epic API calls to the server; tearDown resets this preference.
        PrefManager.epicApiBaseUrl = server.baseUrl
        // Creates the EpicService that the sync and the downloads run in; tearDown destroys it
        // through getInstance.
        Robolectric.buildService(EpicService::class.java).create()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network the internet capability on the shadow ConnectivityManager
        // before NetworkMonitor.init reads it.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        NetworkMonitor.init(app)
        // getOrThrow makes setUp fail at once if the sign-in fails, so no test runs without a
        // synced library.
        games = runBlocking {
            EpicAuthManager.authenticateWithCode(app, "code-1").getOrThrow()
            EpicService.triggerLibrarySync(app)
            PluviaDatabase.getInstance().epicGameDao().getAll().associateBy { it.appName }
        }
    }

    @After
    fun tearDown() {
        // Dialogs are dismissed while their activity still exists. The looper is idled after the
        // destroy so that posted work runs before the service and the server go away.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        EpicService.getInstance()?.onDestroy()
        server.close()
        PrefManager.epicApiBaseUrl = ""
        snapshotWrites?.dispose()
    }

    /**
     * getValue throws if the sync did not store Basegame.
     */
    private val base get() = games.getValue("Basegame")

    /**
     * Default install folder for Basegame. Tests install into it and read the installed files back
     * from it.
     */
    private fun defaultInstallDir() = File(EpicConstants.getGameInstallPath(app, "Basegame"))

    // Background work posts back to the main thread: run it until [done] holds.
    private fun idleUntil(done: () -> Boolean) {
        // Twenty seconds of wall-clock time.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // Each pass moves the main looper's clock 50 ms forward and runs what was posted, then
            // sleeps 20 ms of real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // done is checked once more, so the test fails with "timed out" only if the condition
        // still does not hold after the deadline.
        assertTrue("timed out", done())
    }

    /**
     * Record of store "EPIC" under the game's numeric id as text; null when no record exists, as
     * after Clear finished.
     */
    private fun status(game: EpicGame) = runBlocking { DownloadCoordinator.findRecord("EPIC", game.id.toString())?.status }

    private fun click(text: String) {
        // When a text matches more than one node, the last match in the semantics tree is clicked.
        val node = compose.onAllNodesWithText(text).onLast()
        // Rows of a scrolled column are brought into view first.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** The activity showing the manager dialog of the base game; [closed] turns true when it closes. */
    private fun openDialog(closed: (() -> Unit) = {}): UnifiedActivity {
        // setup takes the activity through create, start and resume; the controller is kept for
        // tearDown.
        val activity = Robolectric.buildActivity(UnifiedActivity::class.java).setup().also { controller = it }.get()
        // Replaces the hub's content with the base game's dialog alone; closed is the dialog's
        // close callback.
        activity.setContent { WinNativeTheme { activity.EpicGameManagerDialog(base, closed) } }
        compose.waitForIdle()
        // The DLC row stands for the dialog having finished loading.
        idleUntil { compose.onAllNodesWithText("Base Game DLC").fetchSemanticsNodes().isNotEmpty() }
        return activity
    }

    private fun installDefault() {
        // No DLC ids are passed, so only the base game is installed, into the default folder with
        // locale en-US.
        EpicService.downloadGame(app, base.id, emptyList(), defaultInstallDir().path, "en-US")
        idleUntil { status(base) == DownloadCoordinator.COMPLETE }
    }

    @Test
    fun installsWithDlcToAChosenFolderAfterTheCustomPathWarning() {
        // The picker opens at the store's games folder; the game then goes to a folder named after its title there.
        val chosen = File(EpicConstants.defaultEpicGamesPath(app)).apply { mkdirs() }
        var closed = false
        openDialog { closed = true }
        // The download size of the game, and with the DLC ticked of both, and the free space are shown.
        val (game, dlc) = runBlocking { listOf(base, games.getValue("Dlcone")).map { EpicService.fetchManifestSizes(app, it.id).downloadSize } }
        compose.onNodeWithText(StorageUtils.formatBinarySize(game)).assertExists()
        compose.onNodeWithText("Available").assertExists()
        // Ticking the DLC row changes the shown total to game + dlc.
        click("Base Game DLC")
        compose.onNodeWithText(StorageUtils.formatBinarySize(game + dlc)).assertExists()
        // Custom download path first shows the warning text, then Continue leads on to the picker,
        // whose OK accepts the folder it opened at.
        click("Custom download path")
        compose.onNodeWithText(app.getString(com.caltania.cmod.R.string.stores_accounts_custom_download_path_description)).assertExists()
        click("Continue")
        click("OK")
        // The chosen folder's path appears in the dialog once the pick is applied.
        idleUntil { compose.onAllNodesWithText(chosen.path).fetchSemanticsNodes().isNotEmpty() }
        click("Install")
        // The dialog closes at the Install click, before the download has finished.
        assertTrue(closed)
        idleUntil { status(base) == DownloadCoordinator.COMPLETE }
        // The game goes into a folder named after its title, "Base Game", inside the chosen
        // folder.
        val dir = File(chosen, "Base Game")
        assertArrayEquals(File(root, "library/Basegame/builds/1.0/Game.exe").readBytes(), File(dir, "Game.exe").readBytes())
        // The DLC file lands under the game's own folder, keeping its dlc/ subpath.
        assertArrayEquals(File(root, "library/Dlcone/builds/1.0/dlc/content.pak").readBytes(), File(dir, "dlc/content.pak").readBytes())
    }

    @Test
    fun aGameClickedInTheHubsEpicTabOpensItsDialogAndInstalls() {
        // The hub opens on the tab saved as last_tab, here the Epic tab.
        app.getSharedPreferences("unified_hub", android.content.Context.MODE_PRIVATE).edit().putString("last_tab", "epic").commit()
        Robolectric.buildActivity(UnifiedActivity::class.java).setup().also { controller = it }
        idleUntil { compose.onAllNodesWithText("Other Game").fetchSemanticsNodes().isNotEmpty() }
        // The exact-text match leaves out "Base Game DLC".
        click("Base Game")
        idleUntil { compose.onAllNodesWithText("Base Game DLC").fetchSemanticsNodes().isNotEmpty() }
        click("Install")
        idleUntil { status(base) == DownloadCoordinator.COMPLETE }
        // No custom path was picked, so the files go into the default install folder.
        assertArrayEquals(File(root, "library/Basegame/builds/1.0/Game.exe").readBytes(), File(defaultInstallDir(), "Game.exe").readBytes())
    }

    /** A container whose Wine is installed, which runs a game. */
    private fun createWineContainer(name: String) {
        // The folder name wine-9.0-1 is what setWineVersion then points the container at; saveData
        // stores the choice.
        File(app.filesDir, "contents/Wine/wine-9.0-1/profile.json").apply { parentFile!!.mkdirs() }
            .writeText("""{"type":"Wine","verName":"9.0","verCode":1}""")
        ContainerManager(app).createContainer(name).apply { setWineVersion("wine-9.0-1"); saveData() }
    }

    @Test
    fun anInstalledGamePlaysFromItsLibraryCardInTheDisplay() {
        installDefault()
        createWineContainer("Default")
        // Opens the hub on the library tab, where the installed game has a card.
        app.getSharedPreferences("unified_hub", android.content.Context.MODE_PRIVATE).edit().putString("last_tab", "library").commit()
        val activity = Robolectric.buildActivity(UnifiedActivity::class.java).setup().also { controller = it }.get()
        idleUntil { compose.onAllNodesWithText("Base Game").fetchSemanticsNodes().isNotEmpty() }
        click("Base Game")
        click("Play")
        // Play starts an activity asynchronously, so the test waits for it before reading its
        // class.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(XServerDisplayActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun checksForAndAppliesAnUpdate() {
        installDefault()
        // A different seed makes build 2.0's Game.exe differ from 1.0's, so the final comparison
        // shows which build was installed.
        write("library/Basegame/builds/2.0/Game.exe", Random(5).nextBytes(150_000))
        // Marks 2.0 as the library's live build against the installed 1.0.
        write("library/Basegame/live", "2.0".toByteArray())
        var closed = false
        openDialog { closed = true }
        click("Check for update")
        idleUntil { compose.onAllNodesWithText("Update available").fetchSemanticsNodes().isNotEmpty() }
        click("Update")
        // The status is already COMPLETE from installDefault, so on its own it would hold before
        // the update ran. An update check that finds nothing left is what shows the new build has
        // been applied.
        idleUntil { closed && status(base) == DownloadCoordinator.COMPLETE && runBlocking { !EpicService.checkForGameUpdate(app, base.id).hasUpdate } }
        assertArrayEquals(File(root, "library/Basegame/builds/2.0/Game.exe").readBytes(), File(defaultInstallDir(), "Game.exe").readBytes())
    }

    @Test
    fun verifiesTheFilesAndReportsTheEnd() {
        installDefault()
        // Damages the installed file so that the verification has something to repair.
        File(defaultInstallDir(), "Game.exe").writeText("damaged")
        // An update waits: the files are checked and repaired against the installed build.
        write("library/Basegame/builds/2.0/Game.exe", Random(5).nextBytes(150_000))
        write("library/Basegame/live", "2.0".toByteArray())
        openDialog()
        click("Verify files")
        idleUntil { ShadowToast.getTextOfLatestToast() == "Base Game: Verification complete" }
        // The repaired file matches build 1.0 and not the live 2.0.
        assertArrayEquals(File(root, "library/Basegame/builds/1.0/Game.exe").readBytes(), File(defaultInstallDir(), "Game.exe").readBytes())
    }

    @Test
    fun uninstallsAndCloses() {
        installDefault()
        createWineContainer("Games")
        var closed = false
        val activity = openDialog { closed = true }
        // The game settings' Shortcut makes the launcher and pins it; the library scan then runs over the launchers.
        val game = SteamApp(id = UnifiedActivity.EPIC_ID_OFFSET + base.id, name = base.title)
        assertTrue(activity.addLibraryShortcutToHomeScreen(app, game, false, true, base.id, null))
        ContainerManager(app).upgradeShortcuts(null)
        // single fails unless the scan yields exactly one shortcut; its file is kept to check the
        // uninstall.
        val launcher = ContainerManager(app).loadShortcuts().single().file
        click("Uninstall")
        idleUntil { closed }
        // Uninstall removes both the install folder and the launcher file.
        assertFalse(defaultInstallDir().exists())
        assertFalse(launcher.exists())
        // The shadow keeps a disabled pin apart, its flags unchanged.
        val disabled = ReflectionHelpers.getStaticField<Map<String, *>>(
            ShadowShortcutManager::class.java,
            "disabledPinnedShortcuts",
        )
        val pin = ShortcutManagerCompat.getShortcuts(app, ShortcutManagerCompat.FLAG_MATCH_PINNED).single()
        // The one pinned shortcut is disabled rather than removed: its id is the only disabled
        // key.
        assertEquals(setOf(pin.id), disabled.keys)
        assertFalse(EpicService.isGameInstalled(app, base.id))
    }

    @Test
    fun downloadsTabListsTheQueueSortedWithProgressPausesResumesRetriesCancelsAndClears() {
        installDefault()
        // A store whose service is not running keeps its downloads in the queue: the first holds the slot.
        runBlocking {
            // Both LOCAL requests go to tmp.root; Eight asks first and so holds the slot, and
            // Seven waits.
            DownloadCoordinator.requestSlot("LOCAL", "8", "Eight", installDir = tmp.root.path)
            DownloadCoordinator.requestSlot("LOCAL", "7", "Seven", installDir = tmp.root.path)
            // 50 of 100 is shown as "50%".
            DownloadCoordinator.updateProgress("LOCAL", "8", 50L, 100L)
        }
        val activity = Robolectric.buildActivity(UnifiedActivity::class.java).setup().also { controller = it }.get()
        val selected = mutableStateOf<String?>(null)
        // The tab reports a selection through the lambda, which stores it in selected and feeds it
        // back as the tab's selected key.
        activity.setContent { WinNativeTheme { activity.DownloadsTab(selected.value, true) { selected.value = it } } }
        idleUntil { compose.onAllNodesWithText("50%").fetchSemanticsNodes().isNotEmpty() }
        val y = listOf("Base Game", "Seven", "Eight").map { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        // The rows are already top to bottom as Base Game, Seven, Eight.
        assertEquals(y.sorted(), y)

        // Status of a LOCAL record; null once it is cleared.
        fun local(id: String) = runBlocking { DownloadCoordinator.findRecord("LOCAL", id)?.status }
        click("Eight")
        // The selection key is the store and the id joined by an underscore.
        assertEquals("LOCAL_8", selected.value)
        click("Pause")
        idleUntil { local("8") == DownloadCoordinator.PAUSED }
        click("Resume")
        idleUntil { local("8") == DownloadCoordinator.QUEUED }
        // The failure is set directly, with the message "lost", which brings up Retry.
        runBlocking { DownloadCoordinator.notifyFinished("LOCAL", "8", DownloadCoordinator.FAILED, "lost") }
        idleUntil { compose.onAllNodesWithText("Retry").fetchSemanticsNodes().isNotEmpty() }
        click("Retry")
        // Retry puts the download back in the queue.
        idleUntil { local("8") == DownloadCoordinator.QUEUED }

        click("Seven")
        click("Cancel")
        // Cancel only asks for confirmation; "Cancel download" confirms it.
        click("Cancel download")
        idleUntil { local("7") == DownloadCoordinator.CANCELLED }
        // Cancelling the selected download clears the selection.
        assertEquals(null, selected.value)
        click("Clear finished")
        // Clear finished removes the completed Base Game and the cancelled Seven, but keeps the
        // queued Eight.
        idleUntil { status(base) == null && local("7") == null }
        assertEquals(DownloadCoordinator.QUEUED, local("8"))
        idleUntil { compose.onAllNodesWithText("Base Game").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aRefusedSessionRefreshToastsThatTheStoreSessionExpired() {
        Robolectric.buildActivity(UnifiedActivity::class.java).setup().also { controller = it }
        shadowOf(Looper.getMainLooper()).idle()
        // An expires_at of 0 is already past, so reading the credentials has to refresh the token
        // "revoked", which the server refuses.
        app.getSharedPreferences("epic_auth", android.content.Context.MODE_PRIVATE).edit()
            .putString("refresh_token", "revoked").putLong("expires_at", 0L).commit()
        assertTrue(runBlocking { EpicAuthManager.getStoredCredentials(app) }.isFailure)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Epic session expired — please sign in again" }
    }

    @Test
    fun theGogDialogShowsItsGameAndTheWarningCancelsWithoutAPicker() {
        val activity = Robolectric.buildActivity(UnifiedActivity::class.java).setup().also { controller = it }.get()
        // The developer and publisher differ only in case.
        val game = com.caltania.cmod.feature.stores.gog.data.GOGGame(id = "42", title = "Gog Quest", developer = "Dev", publisher = "DEV")
        activity.setContent { WinNativeTheme { activity.GOGGameManagerDialog(game) {} } }
        idleUntil { compose.onAllNodesWithText("Gog Quest").fetchSemanticsNodes().isNotEmpty() }
        // A publisher equal to the developer but for case is not repeated.
        compose.onNodeWithText("Dev").assertExists()
        compose.onNodeWithText("GOG").assertExists()
        idleUntil { compose.onAllNodesWithText("Custom download path").fetchSemanticsNodes().isNotEmpty() }
        click("Custom download path")
        click("Cancel")
        // Cancel on the warning leaves neither its text nor the picker's "Install directory" on
        // screen.
        assertEquals(0, compose.onAllNodesWithText(app.getString(com.caltania.cmod.R.string.stores_accounts_custom_download_path_description)).fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodesWithText("Install directory").fetchSemanticsNodes().size)
    }
}
