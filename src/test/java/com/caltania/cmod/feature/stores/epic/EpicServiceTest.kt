/*
 * Runs the Epic store integration against EpicStubServer, a local server fed from a fixture tree
 * that setUp writes. The tree holds an account file, three library items (a base game with a cloud
 * save folder, its DLC and an unrelated game) and each item's build files.
 * PrefManager.epicApiBaseUrl points the service at the stub, and an EpicService created in setUp
 * does the work. Tests sign in with the fixture's code, sync the library into the database, then
 * install, queue, pause, resume, delete, sync saves and restore history. Progress is watched
 * through DownloadCoordinator records with awaitStatus, and installed files are compared byte for
 * byte with the fixture builds; tearDown then destroys the service, closes the stub and clears the
 * URL.
 */
package com.caltania.cmod.feature.stores.epic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.caltania.cmod.R
import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.EpicAuthManager
import com.caltania.cmod.feature.stores.epic.service.EpicCloudSavesManager
import com.caltania.cmod.feature.stores.epic.service.EpicConstants
import com.caltania.cmod.feature.stores.epic.service.EpicService
import com.caltania.cmod.feature.stores.epic.service.EpicStubServer
import com.caltania.cmod.feature.stores.epic.service.EpicTokenRefreshWorker
import com.caltania.cmod.feature.stores.epic.service.SyncAction
import com.caltania.cmod.feature.stores.epic.service.assembleFile
import com.caltania.cmod.feature.stores.epic.service.cancelDownload
import com.caltania.cmod.feature.stores.epic.service.manifest.ChunkPart
import com.caltania.cmod.feature.stores.epic.service.manifest.FileManifest
import com.caltania.cmod.feature.stores.epic.service.resumeDownload
import com.caltania.cmod.feature.stores.epic.ui.auth.EpicOAuthActivity
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.feature.sync.ui.CloudSavesContent
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.runtime.container.Shortcut
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EpicServiceTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The compose rule is used only by the history test, which sets content on an activity of its
     * own.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()
    private lateinit var root: File
    private lateinit var server: EpicStubServer

    /**
     * Writes under the fixture root, making parent folders first.
     */
    private fun write(path: String, bytes: ByteArray) = File(root, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes)

    /**
     * Each library item is described by library/<appName>/item.json.
     */
    private fun item(appName: String, json: JSONObject) = write("library/$appName/item.json", json.toString().toByteArray())

    @Before
    fun setUp() {
        // Room refuses clearAllTables on the main thread, so it runs on the IO dispatcher.
        runBlocking(Dispatchers.IO) { PluviaDatabase.getInstance().clearAllTables() }
        // Logging out first means no credentials stored by an earlier test are used.
        EpicAuthManager.logout(app)
        root = tmp.newFolder("epic")
        // Signing in with code-1 matches this account; any other code fails.
        write("account.json", JSONObject().put("accountId", "acc1").put("displayName", "Tester").put("authorizationCode", "code-1").toString().toByteArray())
        // The cloud save folder is Saves under the install directory, which is where the save
        // tests write slot1.sav.
        item("Basegame", JSONObject().put("namespace", "ns1").put("catalogItemId", "cat-base").put("title", "Base Game").put("cloudSaveFolder", "{InstallDir}/Saves"))
        // Seeded random bytes keep the build the same on every run; 150,000 bytes is more than two
        // 64 KiB chunks, which hold 131,072.
        write("library/Basegame/builds/1.0/Game.exe", Random(1).nextBytes(150_000))
        write("library/Basegame/builds/1.0/data/level.pak", Random(2).nextBytes(90_000))
        write("library/Basegame/builds/1.0/data/old.txt", "old".toByteArray())
        // mainGameItem naming cat-base makes Dlcone the base game's DLC.
        item("Dlcone", JSONObject().put("namespace", "ns1").put("catalogItemId", "cat-dlc").put("title", "Base Game DLC").put("mainGameItem", "cat-base"))
        write("library/Dlcone/builds/1.0/dlc/content.pak", Random(3).nextBytes(70_000))
        item("Other", JSONObject().put("namespace", "ns2").put("catalogItemId", "cat-other").put("title", "Other Game"))
        write("library/Other/builds/1.0/other.exe", Random(4).nextBytes(10_000))
        // The stub splits builds into 65,536-byte chunks.
        server = EpicStubServer(root, chunkSize = 64 * 1024)
        PrefManager.epicApiBaseUrl = server.baseUrl
        // create() runs onCreate, after which getInstance returns this service for tearDown and
        // the chunk test.
        Robolectric.buildService(EpicService::class.java).create()
    }

    @After
    fun tearDown() {
        EpicService.getInstance()?.onDestroy()
        server.close()
        // Cleared so that later tests do not reach the closed stub.
        PrefManager.epicApiBaseUrl = ""
    }

    /**
     * Signs in with the fixture code, syncs, and returns the database rows keyed by appName.
     */
    private suspend fun signInAndSync(): Map<String, EpicGame> {
        EpicAuthManager.authenticateWithCode(app, "code-1").getOrThrow()
        EpicService.triggerLibrarySync(app)
        return PluviaDatabase.getInstance().epicGameDao().getAll().associateBy { it.appName }
    }

    /**
     * Polls the coordinator record for store EPIC and the id as a string every 20 ms, and returns
     * the first status found among those expected; otherwise it times out after 20 seconds.
     */
    private suspend fun awaitStatus(appId: Int, vararg expected: String): String = withTimeout(20_000) {
        while (true) {
            val status = DownloadCoordinator.findRecord("EPIC", appId.toString())?.status
            if (status in expected) return@withTimeout status!!
            delay(20)
        }
        // The loop leaves only through the return, so this value is never produced; it is there
        // only for the type checker.
        @Suppress("UNREACHABLE_CODE") ""
    }

    /**
     * The install path is derived from the title "Base Game".
     */
    private fun installDir() = File(EpicConstants.getGameInstallPath(app, "Base Game"))

    /**
     * Every file under the fixture build must be present in `dir` with the same bytes; extra files
     * in `dir` are not checked.
     */
    private fun assertSameFiles(build: String, dir: File) {
        val source = File(root, build)
        source.walkTopDown().filter { it.isFile }.forEach {
            assertArrayEquals(it.path, it.readBytes(), File(dir, it.relativeTo(source).path).readBytes())
        }
    }

    private suspend fun install(games: Map<String, EpicGame>) {
        val base = games.getValue("Basegame")
        EpicService.downloadGame(app, base.id, listOf(games.getValue("Dlcone").id), installDir().path, "en-US")
        // Waiting for either outcome and then requiring COMPLETE makes a failed install fail the
        // test at once instead of timing out.
        assertEquals("COMPLETE", awaitStatus(base.id, "COMPLETE", "FAILED"))
    }

    @Test
    fun signsInThroughTheSignInPageAndRefreshesTheExpiredToken() = runBlocking {
        // The stored account now issues tokens that expire in 60 seconds, well inside the
        // 300-second window, so the next use refreshes.
        JSONObject(File(root, "account.json").readText()).put("expiresIn", 60).toString().let { write("account.json", it.toByteArray()) }
        // The sign-in page is given the code through EXTRA_CODE.
        val page = Robolectric.buildActivity(EpicOAuthActivity::class.java, Intent(app, EpicOAuthActivity::class.java).putExtra(EpicOAuthActivity.EXTRA_CODE, "code-1")).setup().get()
        withTimeout(10_000) {
            // The sign-in finishes on the main looper, so the loop runs it until the page
            // finishes.
            while (!page.isFinishing) {
                shadowOf(Looper.getMainLooper()).idle()
                delay(20)
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertTrue(EpicService.hasStoredCredentials(app))

        // A token within five minutes of expiry is refreshed before use; the old refresh token is spent.
        val first = app.getSharedPreferences("epic_auth", Context.MODE_PRIVATE).getString("access_token", null)
        // Two uses at once share one refresh rather than both spending the token.
        val refreshed = List(2) { async(Dispatchers.IO) { EpicAuthManager.getStoredCredentials(app).getOrThrow() } }.awaitAll()[0]
        assertEquals("acc1", refreshed.accountId)
        // The refreshed access token differs from the one sign-in stored.
        assertNotEquals(first, refreshed.accessToken)
        // A further refresh succeeds with the refresh token issued last.
        assertTrue(EpicAuthManager.refreshAccessToken(app).isSuccess)
        assertFalse(EpicAuthManager.authenticateWithCode(app, "wrong").isSuccess)

        // The sign-in scheduled the periodic refresh.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(EpicTokenRefreshWorker.WORK_NAME).get()
        // Exactly one unique work item exists under the worker's name, and it is enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun syncsTheLibraryAcrossPagesWithItsDlc() = runBlocking {
        val games = signInAndSync()
        // All three items become rows, the DLC included.
        assertEquals(setOf("Basegame", "Dlcone", "Other"), games.keys)
        val base = games.getValue("Basegame")
        assertEquals("Base Game", base.title)
        // The item's cloud save folder turns on cloud saves for the base game.
        assertTrue(base.cloudSaveEnabled)
        assertEquals(listOf("Dlcone"), EpicService.getDLCForGameSuspend(base.id).map { it.appName })
        // A second sync keeps the rows' ids.
        EpicService.triggerLibrarySync(app)
        // The same appName keeps the same database id after the second sync.
        assertEquals(base.id, PluviaDatabase.getInstance().epicGameDao().getAll().single { it.appName == "Basegame" }.id)
    }

    @Test
    fun cancelsAndResumesThroughTheDownloadQueue() = runBlocking {
        val games = signInAndSync()
        val other = games.getValue("Other")
        val base = games.getValue("Basegame")
        // Another store's download holds the one slot, so the Epic requests wait in the queue.
        DownloadCoordinator.requestSlot(store = "TEST", id = "1", name = "Busy", installDir = "/busy")
        // The other game's install folder is derived from its own title.
        val otherDir = File(EpicConstants.getGameInstallPath(app, other.title))
        EpicService.downloadGame(app, other.id, emptyList(), otherDir.path, "en-US")
        EpicService.downloadGame(app, base.id, emptyList(), installDir().path, "en-US")
        awaitStatus(other.id, "QUEUED")
        awaitStatus(base.id, "QUEUED")
        // A file in the queued game's folder shows whether cancelling removes the folder.
        File(otherDir, "partial.bin").apply { parentFile!!.mkdirs() }.writeText("x")

        cancelDownload(other.id)
        assertEquals("CANCELLED", awaitStatus(other.id, "CANCELLED"))
        // Cancelling deletes the whole folder within 5 seconds.
        withTimeout(5_000) { while (otherDir.exists()) delay(20) }

        // The user pauses the install once its first chunk is written.
        val paused = AtomicBoolean(false)
        // compareAndSet lets only the first progress event request the pause; runBlocking is used
        // because the listener cannot suspend.
        EpicService.downloadJobs.getValue(base.id).addProgressListener {
            if (paused.compareAndSet(false, true)) runBlocking { DownloadCoordinator.pause("EPIC", base.id.toString()) }
        }
        // Releasing the TEST slot lets the base game start downloading.
        DownloadCoordinator.notifyFinished("TEST", "1", DownloadCoordinator.COMPLETE)
        assertEquals("PAUSED", awaitStatus(base.id, "PAUSED"))
        // The resume state file in the install folder lists the applied chunks, one per line.
        val resumeState = File(installDir(), ".epic_chunks_Basegame")
        // The file is read only after the job stops writing to it.
        withTimeout(5_000) { while (EpicService.downloadJobs.getValue(base.id).downloadJob?.isActive == true) delay(20) }
        val applied = resumeState.readLines().size
        // Without its DLC the build is 240,003 bytes, more than three 65,536-byte chunks can hold,
        // so a count of 1 to 3 means the pause landed before the end.
        assertTrue(applied in 1..3)

        // Resuming completes the install, after which the files match the fixture and the resume
        // file is gone.
        resumeDownload(base.id)
        assertEquals("COMPLETE", awaitStatus(base.id, "COMPLETE", "FAILED"))
        assertSameFiles("library/Basegame/builds/1.0", installDir())
        assertFalse(resumeState.exists())
    }

    @Test
    fun aPathThatHoldsEveryEpicGameIsNeverDeleted() = runBlocking {
        val games = signInAndSync()
        val base = games.getValue("Basegame")
        install(games)
        // The default Epic games folder is the path that holds every Epic game.
        val root = File(EpicConstants.defaultEpicGamesPath(app)).apply { mkdirs() }
        // The base game's record is made to claim that whole folder as its install path.
        PluviaDatabase.getInstance().epicGameDao().update(base.copy(installPath = root.path))
        // The delete is refused and the folder survives.
        assertFalse(EpicService.deleteGame(app, base.id).isSuccess)
        assertTrue(root.isDirectory)
    }

    @Test
    fun syncsCloudSavesAndLeavesAConflictToTheUser() = runBlocking {
        val games = signInAndSync()
        val base = games.getValue("Basegame")
        install(games)
        val save = File(installDir(), "Saves/slot1.sav").apply { parentFile!!.mkdirs() }
        save.writeText("level 3")

        // With only a local save and no cloud copy, an automatic sync uploads.
        assertEquals(SyncAction.UPLOAD, EpicCloudSavesManager.syncCloudSaves(app, base.id, "auto"))
        save.delete()
        // Uploading on exit never brings cloud saves down.
        assertEquals(SyncAction.NONE, EpicCloudSavesManager.syncCloudSaves(app, base.id, "exit_upload"))
        assertFalse(save.exists())
        // With the local save gone, an automatic sync downloads it back.
        assertEquals(SyncAction.DOWNLOAD, EpicCloudSavesManager.syncCloudSaves(app, base.id, "auto"))
        assertEquals("level 3", save.readText())
        // With both sides unchanged, nothing moves.
        assertEquals(SyncAction.NONE, EpicCloudSavesManager.syncCloudSaves(app, base.id, "auto"))

        // Both sides changed since the last sync: nothing moves until the user picks a side.
        val later = System.currentTimeMillis() + 60_000
        save.writeText("level 4")
        save.setLastModified(later)
        // The stub's manifests for acc1's Basegame saves are dated 30 seconds after the local
        // change, so both sides are newer than the last sync.
        File(root, "saves/acc1/Basegame/manifests").listFiles()!!.forEach { it.setLastModified(later + 30_000) }
        assertEquals(SyncAction.CONFLICT, EpicCloudSavesManager.syncCloudSaves(app, base.id, "auto"))
        assertEquals("level 4", save.readText())
        // The "download" mode takes the cloud side and restores level 3.
        assertEquals(SyncAction.DOWNLOAD, EpicCloudSavesManager.syncCloudSaves(app, base.id, "download"))
        assertEquals("level 3", save.readText())
    }

    @Test
    fun restoresAnOlderCloudSaveFromTheHistory() = runBlocking {
        val games = signInAndSync()
        val base = games.getValue("Basegame")
        install(games)
        val save = File(installDir(), "Saves/slot1.sav").apply { parentFile!!.mkdirs() }
        save.writeText("level 3")
        // Each explicit upload adds one entry to the cloud history.
        assertEquals(SyncAction.UPLOAD, EpicCloudSavesManager.syncCloudSaves(app, base.id, "upload"))
        // The pause keeps the two uploads apart in time.
        delay(5)
        save.writeText("level 4")
        assertEquals(SyncAction.UPLOAD, EpicCloudSavesManager.syncCloudSaves(app, base.id, "upload"))

        // The game's Cloud Saves card lists both, newest first; the older one is restored.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val container = Container(1, tmp.newFolder("container"))
        // The Cloud Saves card needs a shortcut, so one is made on a container in the temporary
        // folder.
        val shortcut = Shortcut(container, File(container.rootDir, "Base Game.desktop").apply { writeText("[Desktop Entry]\n") })
        controller.get().setContent {
            CloudSavesContent(
                controller.get(), false, true, false, GameSaveBackupManager.GameSource.EPIC, base.id.toString(), "Base Game", shortcut,
                {}, {}, {}, false, false, {},
            )
        }
        // Waits until both uploads are listed as Epic cloud entries.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Epic cloud", substring = true).fetchSemanticsNodes().size == 2 }
        // With the list newest first, index 1 is the older save, level 3.
        compose.onAllNodesWithText("Restore")[1].performScrollTo().performClick()
        // The last Restore node is tapped to confirm.
        compose.onAllNodesWithText("Restore").onLast().performClick()
        // The restore's steps come back to the main thread.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        // The activity is destroyed before the toast is checked.
        controller.destroy()
        assertEquals(app.getString(R.string.cloud_saves_history_restore_success), ShadowToast.getTextOfLatestToast())
        assertEquals("level 3", save.readText())
    }

    @Test
    fun aCachedChunkShorterThanItsPartFailsTheFile() = runBlocking {
        val chunks = tmp.newFolder("chunks")
        // The part reads 4,000 bytes from offset 1,000, so it needs a chunk of at least 5,000
        // bytes.
        val part = ChunkPart(intArrayOf(1, 2, 3, 4), offset = 1_000, size = 4_000, fileOffset = 0)
        // The cached chunk, named by the part's guid, holds only 3,000 bytes.
        File(chunks, part.guidStr).writeBytes(Random(5).nextBytes(3_000))
        val file = FileManifest().apply { filename = "Game.exe"; chunkParts.add(part) }
        // The download manager is taken from the service instance created in setUp.
        val manager = EpicService.getInstance()!!.epicDownloadManager
        assertTrue(manager.assembleFile(file, chunks, tmp.newFolder("install")).isFailure)
    }
}
