/*
 * Drives the GOG store integration under Robolectric: sign-in, library sync, install with DLC and
 * a redistributable, update, verify, resume and cancel, uninstall, and cloud-save sync, restore
 * and export. setUp writes JSON documents and zlib-compressed, MD5-named files into a temporary
 * folder, laid out by host and path, and starts a GOGLocalServer on that folder. It then saves the
 * server's URL as the server override and publishes build b1 of game 123. Each test signs in with
 * code-1 and calls GOGService's static methods. Downloads run in the background, so tests poll
 * DownloadCoordinator records for a status.
 */
package com.caltania.cmod.feature.stores.gog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.R
import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.gog.api.GOGApiClient
import com.caltania.cmod.feature.stores.gog.api.GOGLocalServer
import com.caltania.cmod.feature.stores.gog.data.LibraryItem
import com.caltania.cmod.feature.stores.gog.service.GOGAuthManager
import com.caltania.cmod.feature.stores.gog.service.GOGCloudHistoryProvider
import com.caltania.cmod.feature.stores.gog.service.GOGConstants
import com.caltania.cmod.feature.stores.gog.service.GOGService
import com.caltania.cmod.feature.stores.gog.service.resumeDownload
import com.caltania.cmod.feature.stores.gog.ui.auth.GOGOAuthActivity
import com.caltania.cmod.feature.stores.steam.enums.GameSource
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.feature.sync.ui.gogZipLaunch
import com.caltania.cmod.feature.sync.ui.CloudSavesContent
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.runtime.container.Shortcut
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.Deflater
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowToast

/**
 * The Robolectric runner lets the application, shared preferences, the Room database, the main
 * looper and Compose run on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class GOGServiceTest {
    /**
     * Both the server's root and the install folder come from this rule, so every test starts with
     * empty folders.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The empty rule launches no activity; the history-restore test builds its own
     * ComponentActivity and sets content on it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()
    /**
     * Every file the server can return is written under this folder, with the first path part
     * being the host name.
     */
    private lateinit var root: File
    private lateinit var server: GOGLocalServer
    private lateinit var service: ServiceController<GOGService>
    /**
     * Installs go here; the build's installDirectory "Test Game" becomes a folder under it.
     */
    private lateinit var games: File

    /**
     * The preference override is written before the service is created, so the service and sign-in
     * see the local server.
     */
    @Before
    fun setUp() {
        // Room refuses clearAllTables on the main thread, so it runs on Dispatchers.IO while
        // runBlocking waits; this keeps games synced by an earlier test out of this one.
        runBlocking(Dispatchers.IO) { PluviaDatabase.getInstance(app).clearAllTables() }
        root = tmp.newFolder("gog-servers")
        games = tmp.newFolder("games")
        server = GOGLocalServer(root).start()
        // commit() writes synchronously, unlike apply(), so the override is stored before the next
        // step runs.
        app.getSharedPreferences(GOGConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(GOGConstants.PREF_SERVER_OVERRIDE, server.url).commit()
        // The body 1001 becomes the signed-in user id, which the sign-in test asserts and the
        // cloud-save path uses.
        write("auth.gog.com/codes/code-1", "1001")
        // Both the game and its DLC are owned, so a sync stores both.
        write("embed.gog.com/user/data/games", """{"owned":[123,456]}""")
        // The icon URL is protocol-relative; the sync test expects it stored with https.
        write("api.gog.com/products/123", """{"id":123,"title":"Test Game","slug":"test_game","developer":"Test Studio","publisher":"Test Press","game_type":"game","images":{"icon":"//images.gog.com/icon.png"}}""")
        write("api.gog.com/products/456", """{"id":456,"title":"Test Game - Bonus","game_type":"dlc"}""")
        // Each product's secure link fills {base} and {product}, giving
        // cdn.gog.com/content-system/v2/store/<id>, the folder where depotItems stores that
        // product's chunks.
        listOf("123", "456").forEach {
            write(
                "content-system.gog.com/products/$it/secure_link",
                """{"urls":[{"url_format":"{base}/store/{product}","parameters":{"base":"https://cdn.gog.com/content-system/v2","product":"$it"}}]}""",
            )
        }
        // Cloud saves for client-123 live in one location named saves, under the install folder,
        // which the save tests use.
        write("remote-config.gog.com/components/galaxy_client/clients/client-123", """{"content":{"Windows":{"cloudStorage":{"enabled":true,"locations":[{"name":"saves","location":"<?INSTALL?>/saves"}]}}}}""")
        // The redistributable MSVC2017 is a depot with one file whose chunk sits under
        // dependencies/store; its manifest is published under dependencies/meta and listed by a
        // repository document.
        val redist = JSONObject().put("depot", JSONObject().put("items", depotItems("cdn.gog.com/content-system/v2/dependencies/store", mapOf("MSVC2017/vc_redist.x86.exe" to "runtime"))))
        val redistDepot = JSONObject().put("dependencyId", "MSVC2017").put("manifest", publishMeta(redist, "cdn.gog.com/content-system/v2/dependencies/meta"))
        val repository = publishMeta(JSONObject().put("depots", JSONArray().put(redistDepot)), "cdn.gog.com/content-system/v2/dependencies/repository")
        // The repository pointer is built with GOGApiClient.hashPath, the same layout publishMeta
        // writes with.
        write("content-system.gog.com/dependencies/repository", """{"repository_manifest":"https://cdn.gog.com/content-system/v2/dependencies/repository/${GOGApiClient.hashPath(repository)}"}""")
        // The open link's base is the folder holding the dependency chunks.
        write("content-system.gog.com/open_link", """{"urls":[{"url_format":"{base}","parameters":{"base":"https://cdn.gog.com/content-system/v2/dependencies/store"}}]}""")
        publishBuild("b1", mapOf("game.exe" to "game v1", "data/en.pak" to "english data"), mapOf("data/de.pak" to "german data"), mapOf("dlc/bonus.pak" to "bonus content"))
        // The service is created last, after the preferences and server files are in place.
        service = Robolectric.buildService(GOGService::class.java).create()
    }

    @After
    fun tearDown() {
        // The service is destroyed before the server it talks to is stopped.
        service.destroy()
        server.stop()
    }

    private fun write(path: String, text: String) = write(path, text.toByteArray())

    /**
     * Paths are relative to root, so parentFile is never null; mkdirs creates the host and path
     * folders.
     */
    private fun write(path: String, bytes: ByteArray) = File(root, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes)

    /**
     * Lower-case hex with two digits per byte, so byte 0x0a becomes "0a" and a digest gives 32
     * characters.
     */
    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun zlib(bytes: ByteArray): ByteArray {
        // A plain Deflater writes the zlib format, header included.
        val deflater = Deflater().apply { setInput(bytes); finish() }
        // The 64 spare bytes leave room for short or incompressible input, which deflates to more
        // bytes than it had.
        val out = ByteArray(bytes.size + 64)
        // deflate returns the count of bytes written, and copyOf trims the buffer to it.
        return out.copyOf(deflater.deflate(out))
    }

    /** Stores a zlib JSON document on the CDN under its hash, as GOG does; returns the hash. */
    private fun publishMeta(json: JSONObject, folder: String = "cdn.gog.com/content-system/v2/meta"): String {
        val bytes = zlib(json.toString().toByteArray())
        // The name is the MD5 of the compressed bytes, not of the JSON text.
        val hash = md5(bytes)
        write("$folder/${GOGApiClient.hashPath(hash)}", bytes)
        return hash
    }

    /** A depot of [product] holding [files] (path to content), each file one chunk on the CDN. */
    private fun depot(product: String, languages: List<String>, files: Map<String, String>): JSONObject {
        // Chunks go under the same store folder that the product's secure link points to.
        val items = depotItems("cdn.gog.com/content-system/v2/store/$product", files)
        val manifest = publishMeta(JSONObject().put("depot", JSONObject().put("items", items)))
        // size sums raw lengths and compressedSize the zlib lengths: for b1's English depot that
        // is 7 + 12 = 19 raw bytes.
        val sizes = files.values.map { it.toByteArray() }
        return JSONObject().put("productId", product).put("manifest", manifest).put("languages", JSONArray(languages))
            .put("size", sizes.sumOf { it.size }).put("compressedSize", sizes.sumOf { zlib(it).size })
    }

    private fun depotItems(store: String, files: Map<String, String>): JSONArray {
        val items = JSONArray()
        // Each file is one chunk, so the chunk's md5 and size equal the whole file's.
        files.forEach { (path, content) ->
            val raw = content.toByteArray()
            val chunk = zlib(raw)
            // Each chunk is stored under the MD5 of its compressed bytes, matching compressedMd5
            // below.
            write("$store/${GOGApiClient.hashPath(md5(chunk))}", chunk)
            // Paths are stored with backslashes, so "data/en.pak" becomes "data\en.pak"; the
            // install tests expect forward-slash folders on disk.
            items.put(
                JSONObject().put("type", "DepotFile").put("path", path.replace('/', '\\')).put(
                    "chunks",
                    JSONArray().put(JSONObject().put("md5", md5(raw)).put("size", raw.size).put("compressedMd5", md5(chunk)).put("compressedSize", chunk.size)),
                ),
            )
        }
        return items
    }

    /** Makes [buildId] the newest build of game 123: English and German depots, and DLC 456. */
    private fun publishBuild(buildId: String, english: Map<String, String>, german: Map<String, String>, dlc: Map<String, String>) {
        // clientId ties the build to the remote config and to the cloud-save path; dependencies
        // name the redistributable that the repository lists.
        val manifest = JSONObject()
            .put("baseProductId", "123")
            .put("installDirectory", "Test Game")
            .put("clientId", "client-123")
            .put("clientSecret", "secret-123")
            .put("dependencies", JSONArray().put("MSVC2017"))
            .put("depots", JSONArray().put(depot("123", listOf("en-US"), english)).put(depot("123", listOf("de-DE"), german)).put(depot("456", listOf("*"), dlc)))
            .put("products", JSONArray().put(JSONObject().put("productId", "123").put("name", "Test Game")).put(JSONObject().put("productId", "456").put("name", "Bonus")))
        val hash = publishMeta(manifest)
        // Generation 2 marks the chunked layout; the link points at the manifest by its hash path.
        val build = JSONObject().put("build_id", buildId).put("product_id", "123").put("os", "windows").put("generation", 2)
            .put("version_name", "version $buildId").put("link", "https://cdn.gog.com/content-system/v2/meta/${GOGApiClient.hashPath(hash)}")
        // The builds list is overwritten with one item, so publishing b2 replaces b1 instead of
        // adding to it.
        write("content-system.gog.com/products/123/os/windows/builds", JSONObject().put("items", JSONArray().put(build)).toString())
    }

    private suspend fun signInAndSync() {
        // getOrThrow turns a failed result into an exception, failing the test at the step that
        // broke.
        GOGAuthManager.authenticateWithCode(app, "code-1").getOrThrow()
        GOGService.refreshLibrary().getOrThrow()
    }

    /**
     * Polls every 20 ms for up to 20 s. findRecord returns null until a record exists, which keeps
     * the loop going, and reaching the timeout throws and fails the test.
     */
    private suspend fun awaitStatus(id: String, expected: String) = withTimeout(20_000) {
        while (DownloadCoordinator.findRecord("GOG", id)?.status != expected) delay(20)
    }

    private val installDir get() = File(games, "Test Game")

    private suspend fun install() {
        // Skips sign-in when a test has already signed in.
        if (!GOGAuthManager.isLoggedIn(app)) signInAndSync()
        // "english" chooses the en-US depot and 456 adds the DLC. join waits for the launched job,
        // and the coordinator record then confirms the outcome.
        GOGService.downloadGame(app, "123", games.path, "english", listOf(456))!!.join()
        awaitStatus("123", DownloadCoordinator.COMPLETE)
    }

    @Test
    fun signsInWithTheCodeOfTheLoginRedirectAndStartsTheService() {
        val intent = Intent(app, GOGOAuthActivity::class.java)
            .setData(Uri.parse("https://embed.gog.com/on_login_success?origin=client&code=code-1"))
        val activity = Robolectric.buildActivity(GOGOAuthActivity::class.java, intent).setup().get()
        // The activity finishes on its own after signing in; the main looper is idled each pass so
        // its posted work runs, for up to 10 s.
        runBlocking { withTimeout(10_000) { while (!activity.isFinishing) { shadowOf(Looper.getMainLooper()).idle(); delay(20) } } }
        assertTrue(GOGAuthManager.isLoggedIn(app))
        assertEquals("1001", GOGAuthManager.getStoredCredentials(app)!!.userId)
        // Sign-in also starts GOGService, seen as the next service started on the application.
        assertEquals(GOGService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // A code is good for one sign-in only.
        assertTrue(runBlocking { GOGAuthManager.authenticateWithCode(app, "code-1") }.isFailure)
    }

    @Test
    fun syncsTheOwnedGamesWithTheirDlcsHidden() = runBlocking {
        signInAndSync()
        val dao = PluviaDatabase.getInstance().gogGameDao()
        // Only the game is listed; the DLC is kept but hidden, as the excluded-inclusive id query
        // below shows.
        assertEquals(listOf("Test Game"), dao.getAllAsList().map { it.title })
        assertEquals(setOf("123", "456"), dao.getAllGameIdsIncludingExcluded().toSet())
        assertEquals("https://images.gog.com/icon.png", dao.getById("123")!!.iconUrl)
        // The manager dialog's subtitle shows them.
        assertEquals("Test Studio" to "Test Press", dao.getById("123")!!.let { it.developer to it.publisher })
    }

    @Test
    fun installsTheGameWithItsDlcInTheChosenLanguage() = runBlocking {
        signInAndSync()
        // Before install the DLC reports a download size taken from its depot sizes and is not
        // installed.
        val dlcs = GOGService.getDLCForGameSuspend("123", "english")
        assertEquals(listOf("456"), dlcs.map { it.id })
        assertTrue(dlcs.single().downloadSize > 0 && !dlcs.single().isInstalled)
        install()
        assertEquals("game v1", File(installDir, "game.exe").readText())
        assertEquals("english data", File(installDir, "data/en.pak").readText())
        assertEquals("bonus content", File(installDir, "dlc/bonus.pak").readText())
        // The German depot was not chosen, so its file is absent.
        assertFalse(File(installDir, "data/de.pak").exists())
        // The redistributable installs under the app's files folder, not the game folder.
        assertEquals("runtime", File(app.filesDir, "gog-redist/MSVC2017/vc_redist.x86.exe").readText())
        assertTrue(GOGService.isGameInstalled("123"))
        assertTrue(PluviaDatabase.getInstance().gogGameDao().getById("456")!!.isInstalled)
        assertTrue(GOGService.getDLCForGameSuspend("123", "english").single().isInstalled)
    }

    @Test
    fun installsAGen1BuildFromRangesOfItsMainBin() = runBlocking {
        // Adds game 789 to the owned list before syncing.
        write("embed.gog.com/user/data/games", """{"owned":[123,456,789]}""")
        write("api.gog.com/products/789", """{"id":789,"title":"Old Game","game_type":"game"}""")
        val files = listOf("/old.exe" to "old game", "/data/a.dat" to "english", "/data/b.dat" to "german")
        // main.bin concatenates the files: "old game" is 8 bytes and "english" 7, so the offsets
        // are 0, 8 and 15.
        write("cdn.gog.com/content-system/v1/store/789/windows/1600000000/main.bin", files.joinToString("") { it.second })
        var offset = 0
        // also runs after each entry is built, so each offset is the sum of the earlier lengths.
        val entries = files.map { (path, content) ->
            JSONObject().put("path", path).put("size", content.length).put("hash", md5(content.toByteArray())).put("offset", offset).also { offset += content.length }
        }
        val manifests = "cdn.gog.com/content-system/v1/manifests/789/windows/1600000000"
        // The English manifest gets the first two entries and the German one the third.
        write("$manifests/en.json", JSONObject().put("depot", JSONObject().put("files", JSONArray(entries.take(2)))).toString())
        write("$manifests/de.json", JSONObject().put("depot", JSONObject().put("files", JSONArray(entries.drop(2)))).toString())
        val depots = JSONArray()
            .put(JSONObject().put("languages", JSONArray().put("English")).put("gameIDs", JSONArray().put("789")).put("manifest", "en.json"))
            .put(JSONObject().put("languages", JSONArray().put("German")).put("gameIDs", JSONArray().put("789")).put("manifest", "de.json"))
        write("$manifests/repository.json", JSONObject().put("product", JSONObject().put("timestamp", "1600000000").put("rootGameID", "789").put("depots", depots)).toString())
        // Generation 1 builds link straight to repository.json.
        val build = JSONObject().put("build_id", "g1").put("generation", 1).put("link", "https://$manifests/repository.json")
        write("content-system.gog.com/products/789/os/windows/builds", JSONObject().put("items", JSONArray().put(build)).toString())
        // The v1 secure link points at the folder holding main.bin.
        write(
            "content-system.gog.com/products/789/secure_link",
            """{"urls":[{"url_format":"{base}/store/789/windows/1600000000","parameters":{"base":"https://cdn.gog.com/content-system/v1"}}]}""",
        )
        signInAndSync()
        GOGService.downloadGame(app, "789", games.path, "english", emptyList())!!.join()
        awaitStatus("789", DownloadCoordinator.COMPLETE)
        assertEquals("old game", File(games, "Old Game/old.exe").readText())
        assertEquals("english", File(games, "Old Game/data/a.dat").readText())
        // Only the English manifest's files are fetched from main.bin.
        assertFalse(File(games, "Old Game/data/b.dat").exists())
    }

    @Test
    fun findsAndAppliesAnUpdate() = runBlocking {
        install()
        // Right after install, b1 is the newest build, so there is no update.
        assertFalse(GOGService.checkForGameUpdate(app, "123")!!.hasUpdate)
        // Only game.exe changes in b2, hence one changed file.
        publishBuild("b2", mapOf("game.exe" to "game v2", "data/en.pak" to "english data"), mapOf("data/de.pak" to "german data"), mapOf("dlc/bonus.pak" to "bonus content"))
        val info = GOGService.checkForGameUpdate(app, "123")!!
        assertTrue(info.hasUpdate)
        assertEquals(1, info.changedFileCount)
        assertTrue(GOGService.updateGame(app, "123"))
        awaitStatus("123", DownloadCoordinator.COMPLETE)
        assertEquals("game v2", File(installDir, "game.exe").readText())
        assertFalse(GOGService.checkForGameUpdate(app, "123")!!.hasUpdate)
    }

    @Test
    fun verifyRestoresDamagedFiles() = runBlocking {
        install()
        // One file gets wrong content and another is removed; verify has to restore both.
        File(installDir, "dlc/bonus.pak").writeText("damaged")
        File(installDir, "game.exe").delete()
        assertNotNull(GOGService.verifyGameFiles(app, "123"))
        awaitStatus("123", DownloadCoordinator.COMPLETE)
        assertEquals("bonus content", File(installDir, "dlc/bonus.pak").readText())
        assertEquals("game v1", File(installDir, "game.exe").readText())
    }

    @Test
    fun aFailedDownloadResumesFromItsChunksAndACancelledOneLeavesNothing() = runBlocking {
        signInAndSync()
        val store = File(root, "cdn.gog.com/content-system/v2/store")
        // The DLC's chunks are removed from the store, so the first run fails.
        val dlcChunks = File(store, "456").walkTopDown().filter { it.isFile }.toList()
        val saved = dlcChunks.associateWith { it.readBytes() }
        dlcChunks.forEach { it.delete() }
        GOGService.downloadGame(app, "123", games.path, "english", listOf(456))!!.join()
        awaitStatus("123", DownloadCoordinator.FAILED)
        // The game's own chunks are cached now: the CDN may drop them and the run still completes.
        File(store, "123").deleteRecursively()
        // Putting the DLC chunks back lets the resumed run finish using the game's cached chunks.
        saved.forEach { (file, bytes) -> file.writeBytes(bytes) }
        resumeDownload("123")
        awaitStatus("123", DownloadCoordinator.COMPLETE)
        assertEquals("game v1", File(installDir, "game.exe").readText())
        assertEquals("bonus content", File(installDir, "dlc/bonus.pak").readText())

        // Without the DLC chunks the fresh download fails again, and its partial folder remains
        // until the cancel.
        File(store, "456").deleteRecursively()
        GOGService.deleteGame(app, LibraryItem("GOG_123", "Test Game", GameSource.GOG)).getOrThrow()
        GOGService.downloadGame(app, "123", games.path, "english", listOf(456))!!.join()
        awaitStatus("123", DownloadCoordinator.FAILED)
        assertTrue(installDir.exists())
        DownloadCoordinator.cancel("GOG", "123")
        // Cancelling removes the install folder; wait up to 10 s for that.
        withTimeout(10_000) { while (installDir.exists()) delay(20) }
        assertEquals(DownloadCoordinator.CANCELLED, DownloadCoordinator.findRecord("GOG", "123")!!.status)
    }

    @Test
    fun uninstallRemovesTheFilesAndTheInstalledState() = runBlocking {
        install()
        GOGService.deleteGame(app, LibraryItem("GOG_123", "Test Game", GameSource.GOG)).getOrThrow()
        assertFalse(installDir.exists())
        assertFalse(GOGService.isGameInstalled("123"))
        assertFalse(PluviaDatabase.getInstance().gogGameDao().getById("456")!!.isInstalled)
    }

    @Test
    fun syncsSavesUpAndDownLeavesAConflictToTheUserAndExportsThem() = runBlocking {
        signInAndSync()
        val dao = PluviaDatabase.getInstance().gogGameDao()
        // Marking the game installed with a path lets <?INSTALL?>/saves resolve to the install
        // folder.
        dao.update(dao.getById("123")!!.copy(isInstalled = true, installPath = installDir.path))
        val local = File(installDir, "saves/slot1.sav").apply { parentFile!!.mkdirs(); writeText("local progress") }
        // The local save is a minute old, so the first sync uploads it.
        local.setLastModified(System.currentTimeMillis() - 60_000)
        // Cloud files sit under user id, client id and location name.
        val cloud = File(root, "cloudstorage.gog.com/v1/1001/client-123/saves/slot1.sav")

        assertTrue(GOGService.syncCloudSaves(app, "123"))
        assertEquals("local progress", cloud.readText())

        cloud.writeText("cloud progress")
        cloud.setLastModified(System.currentTimeMillis() + 60_000)
        // The cloud copy is now newer, so "auto" downloads it; the id with the GOG_ prefix works
        // too.
        assertTrue(GOGService.syncCloudSaves(app, "GOG_123", "auto"))
        assertEquals("cloud progress", local.readText())

        cloud.writeText("cloud again")
        cloud.setLastModified(System.currentTimeMillis() + 120_000)
        local.writeText("local again")
        local.setLastModified(System.currentTimeMillis() + 120_000)
        // Both sides changed to the same time, so "auto" returns false and leaves the local file
        // as it is.
        assertFalse(GOGService.syncCloudSaves(app, "GOG_123", "auto"))
        assertEquals("local again", local.readText())
        // "download" forces the cloud copy over the local one.
        assertTrue(GOGService.syncCloudSaves(app, "GOG_123", "download"))
        assertEquals("cloud again", local.readText())

        assertEquals(listOf("saves"), GOGCloudHistoryProvider.listCloudSaveGroups(app, "123", null).map { it.name })
        // The Cloud Saves card's zip export writes into the file the user picked.
        val zip = ByteArrayOutputStream()
        val picked = Uri.parse("content://documents/saves.zip")
        // The shadow content resolver sends writes for the picked URI into the in-memory buffer.
        shadowOf(app.contentResolver).registerOutputStream(picked, zip)
        val messages = mutableListOf<String>()
        // busy starts true so the assert shows the busy callback set it back to false.
        var busy = true
        gogZipLaunch(app, picked, "123", null, { msg, _ -> messages += msg }) { busy = it }
        assertEquals(listOf(app.getString(R.string.cloud_saves_gog_zip_success)), messages)
        assertFalse(busy)
        ZipInputStream(zip.toByteArray().inputStream()).use {
            // Entries are named by location and file, relative to the save folder.
            assertEquals("saves/slot1.sav", it.nextEntry!!.name)
            assertEquals("cloud again", it.readBytes().decodeToString())
        }
    }

    @Test
    fun restoresTheCloudSavesFromTheHistory() = runBlocking {
        signInAndSync()
        val dao = PluviaDatabase.getInstance().gogGameDao()
        dao.update(dao.getById("123")!!.copy(isInstalled = true, installPath = installDir.path))
        val local = File(installDir, "saves/slot1.sav").apply { parentFile!!.mkdirs(); writeText("local progress") }
        // The cloud copy differs from the local file, so the restore is visible.
        write("cloudstorage.gog.com/v1/1001/client-123/saves/slot1.sav", "cloud progress")
        // The game's Cloud Saves card lists its save folder and restores it.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val container = Container(1, tmp.newFolder("container"))
        // The shortcut is a desktop file inside a fresh container folder.
        val shortcut = Shortcut(container, File(container.rootDir, "Test Game.desktop").apply { writeText("[Desktop Entry]\n") })
        controller.get().setContent {
            CloudSavesContent(
                controller.get(), false, true, false, GameSaveBackupManager.GameSource.GOG, "123", "Test Game", shortcut,
                {}, {}, {}, false, false, {},
            )
        }
        // Waits until the card shows its cloud entry, whose text contains "GOG cloud ·".
        compose.waitUntil(10_000) { compose.onAllNodesWithText("GOG cloud ·", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Restore").onLast().performScrollTo().performClick()
        // The second click again targets whichever Restore node is last once the first click is
        // handled.
        compose.onAllNodesWithText("Restore").onLast().performClick()
        // The restore's steps come back to the main thread.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        // The activity is destroyed before asserting the toast and the restored file.
        controller.destroy()
        assertEquals(app.getString(R.string.cloud_saves_history_restore_success), ShadowToast.getTextOfLatestToast())
        assertEquals("cloud progress", local.readText())
    }
}
