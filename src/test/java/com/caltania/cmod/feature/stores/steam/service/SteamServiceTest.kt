/*
 * Tests SteamService's sign-in, library sync, installs, updates, verification, download queueing,
 * uninstall, cloud saves and launch preparation against an account folder on disk. setUp writes an
 * account owning package 100 with game 10 and DLC 11, plus an unowned app 99. Depot folders are
 * keyed by depot and manifest gid, and their files become the installed content. signIn logs in
 * and waits for product info, install adds a full download of 10 with 11, and tests follow
 * downloads through DownloadInfo's status flow and DownloadCoordinator's records.
 */
package com.caltania.cmod.feature.stores.steam.service

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.data.SteamLicense
import com.caltania.cmod.feature.stores.steam.enums.DownloadPhase
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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

@RunWith(RobolectricTestRunner::class)
class SteamServiceTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()
    private lateinit var account: File
    private lateinit var controller: ServiceController<SteamService>
    private val steamId64 = 76561197960287930L

    /** An account owning game 10 and its DLC 11 (package 100); app 99 exists but is not owned. */
    @Before
    fun setUp() {
        runBlocking(Dispatchers.IO) { PluviaDatabase.getInstance().clearAllTables() }
        PrefManager.refreshToken = ""
        // steamUserSteamId64 starts at 0, so in the account-switch test the only former account is
        // the one that test sets.
        PrefManager.steamUserSteamId64 = 0L
        account = tmp.newFolder("account")
        File(account, "account.json").writeText(
            JSONObject().put("accountName", "gabe").put("password", "pw").put("steamId64", steamId64).put("personaName", "Gabe").toString(),
        )
        // Package 100 grants apps 10 and 11 and depots 101 and 111; app 99 has no license, so the
        // sync leaves it out.
        File(account, "licenses.json").writeText("""[{"packageid":100,"access_token":0,"appids":[10,11],"depotids":[101,111]}]""")
        writeApp(10, """{"appid":10,"name":"Game","type":"game","installdir":"Game","executable":"bin/game.exe","dlcappids":[11],
            "depots":{"101":{"manifests":{"public":{"gid":"5001","size":10,"download":10}}}}}""")
        writeApp(11, """{"appid":11,"name":"Game DLC","type":"dlc","dlc_for":10,
            "depots":{"111":{"dlcappid":11,"manifests":{"public":{"gid":"6001","size":3}}}}}""")
        writeApp(99, """{"appid":99,"name":"Not owned","type":"game","installdir":"Other","depots":{}}""")
        // Manifest 5001 holds exe-v1 (6 bytes) and data (4), matching its size of 10; manifest
        // 6001 holds dlc (3).
        depotFile(101, 5001, "bin/game.exe", "exe-v1")
        depotFile(101, 5001, "data.txt", "data")
        depotFile(111, 6001, "dlc.pak", "dlc")
        app.getSharedPreferences("wn_steam_stand_in", 0).edit().putString("account_dir", account.path).commit()
        controller = Robolectric.buildService(SteamService::class.java).create()
    }

    @After
    fun tearDown() {
        controller.destroy()
        // downloadJobs is held by SteamService's companion rather than one instance, so it is
        // cleared here or a job from one test would still be found by the next.
        SteamService.downloadJobs.clear()
        PrefManager.refreshToken = ""
    }

    private fun writeApp(id: Int, json: String) {
        File(account, "apps").mkdirs()
        File(account, "apps/$id.json").writeText(json)
    }

    private fun depotFile(depot: Int, gid: Long, path: String, text: String) {
        // Content lives at depots/<depot>/<gid>/<path>, so a new gid gives a manifest version with
        // its own file set.
        File(account, "depots/$depot/$gid/$path").apply { parentFile!!.mkdirs() }.writeText(text)
    }

    /**
     * Polls every 20 ms and throws after 10 seconds if the check never passes.
     */
    private suspend fun awaitTrue(what: String, check: suspend () -> Boolean) = withTimeout(10_000) {
        while (!check()) delay(20)
    }

    private suspend fun signIn() {
        awaitTrue("connected") { SteamService.isConnected }
        assertTrue(SteamService.login("gabe", "pw").success)
        // Waits until the DLC's product info is stored, not only the game's.
        awaitTrue("library") { SteamService.instance!!.appDao.findApp(11)?.receivedPics == true }
    }

    private suspend fun awaitEnd(info: DownloadInfo): DownloadPhase {
        // Returns on either end phase, so a failed download comes back for the caller to assert
        // instead of timing out.
        awaitTrue("download end") { info.statusFlow.value in setOf(DownloadPhase.COMPLETE, DownloadPhase.FAILED) }
        return info.statusFlow.value
    }

    private suspend fun install() {
        signIn()
        // Downloads game 10 with DLC 11 and requires COMPLETE, leaving an installed game for the
        // tests that follow.
        assertEquals(DownloadPhase.COMPLETE, awaitEnd(SteamService.downloadApp(10, listOf(11))!!))
    }

    private fun installed(path: String) = File(SteamService.getAppDirPath(10), path)

    @Test
    fun signInStandInLogsOnAndSignOutForgetsTheAccount() = runBlocking {
        awaitTrue("connected") { SteamService.isConnected }
        // A wrong password fails without signing in or storing credentials.
        assertFalse(SteamService.login("gabe", "wrong").success)
        assertFalse(SteamService.isLoggedIn)
        assertFalse(SteamService.hasStoredCredentials(app))

        assertTrue(SteamService.login("gabe", "pw").success)
        assertTrue(SteamService.isLoggedInFlow.value)
        assertTrue(SteamService.hasStoredCredentials(app))
        assertEquals(steamId64, PrefManager.steamUserSteamId64)
        assertEquals(22202L, SteamService.getUserSteamId()!!.accountID)

        SteamService.logOut()
        assertFalse(SteamService.isLoggedIn)
        assertFalse(SteamService.hasStoredCredentials(app))
        // withWnSession yields null after logOut, showing that no session remains.
        assertNull(SteamService.withWnSession { it })
    }

    @Test
    fun aStoredRefreshTokenLogsOnWhenTheServiceStartsAgain() = runBlocking {
        awaitTrue("connected") { SteamService.isConnected }
        assertTrue(SteamService.login("gabe", "pw").success)
        // Destroying the service drops the in-memory login but keeps the stored refresh token, so
        // the next instance logs on without a password.
        controller.destroy()
        assertFalse(SteamService.isLoggedIn)
        controller = Robolectric.buildService(SteamService::class.java).create()
        awaitTrue("logged on") { SteamService.isLoggedIn }
    }

    @Test
    fun librarySyncStoresLicencesAndTheOwnedAppsProductInfo() = runBlocking {
        signIn()
        val svc = SteamService.instance!!
        val game = svc.appDao.findApp(10)!!
        assertEquals("Game", game.name)
        // packageId comes from licenses.json, while dlcAppIds and dlcForAppId come from the app
        // files.
        assertEquals(100, game.packageId)
        assertEquals(listOf(11), game.dlcAppIds)
        assertEquals(10, svc.appDao.findApp(11)!!.dlcForAppId)
        assertEquals(1, svc.licenseDao.countLicensesForApp(11))
        // App 99 has product info on disk but no license, so it is never stored.
        assertNull(svc.appDao.findApp(99))
        assertEquals(listOf("Game DLC"), SteamService.getSelectableDlcAppsOf(10).map { it.name })
    }

    @Test
    fun installWithDlcReportsProgressAndRecordsTheInstall() = runBlocking {
        signIn()
        val info = SteamService.downloadApp(10, listOf(11))!!
        val progress = mutableListOf<Float>()
        // The listener is added after downloadApp returns, and the last progress value it sees
        // must still be exactly 1f.
        info.addProgressListener { progress += it }
        assertEquals(DownloadPhase.COMPLETE, awaitEnd(info))

        // 13 bytes: exe-v1 (6) and data (4) from depot 101 plus dlc (3) from depot 111.
        assertEquals(13L, info.bytesDownloaded)
        assertTrue(progress.isNotEmpty() && progress.last() == 1f)
        assertEquals("exe-v1", installed("bin/game.exe").readText())
        assertEquals("dlc", installed("dlc.pak").readText())
        assertTrue(SteamService.isAppInstalled(10))
        assertEquals(listOf(11), SteamService.getInstalledDlcDepotsOf(10))
        assertEquals("bin/game.exe", SteamService.getInstalledExe(10))
        // The queue keeps one record per store and id, here "STEAM" and "10".
        assertEquals(DownloadCoordinator.COMPLETE, DownloadCoordinator.findRecord("STEAM", "10")!!.status)
        // The queue's record shows the full size, not the last throttled progress save.
        awaitTrue("final byte count") { DownloadCoordinator.findRecord("STEAM", "10")!!.bytesDownloaded == 13L }
    }

    @Test
    fun updateCheckFindsTheNewManifestAndTheUpdateAppliesIt() = runBlocking {
        install()
        assertFalse(SteamService.checkForAppUpdate(10).hasUpdate)
        // apps/10.json now points depot 101 at manifest 5002, which holds only bin/game.exe, so
        // data.txt is no longer part of the game.
        writeApp(10, """{"appid":10,"name":"Game","type":"game","installdir":"Game","executable":"bin/game.exe","dlcappids":[11],
            "depots":{"101":{"manifests":{"public":{"gid":"5002","size":6,"download":6}}}}}""")
        depotFile(101, 5002, "bin/game.exe", "exe-v2")

        val update = SteamService.checkForAppUpdate(10)
        assertTrue(update.hasUpdate)
        assertEquals(listOf(101), update.depotIds)
        // Only depot 101 changed, and its new download value is 6; DLC depot 111 keeps gid 6001.
        assertEquals(6L, update.downloadSize)

        // The update fetches only the changed depot, and dlc.pak from depot 111 stays in place.
        assertEquals(DownloadPhase.COMPLETE, awaitEnd(SteamService.downloadAppForUpdate(10, update.depotIds)!!))
        assertEquals("exe-v2", installed("bin/game.exe").readText())
        assertFalse("a file the new manifest dropped is removed", installed("data.txt").exists())
        assertEquals("dlc", installed("dlc.pak").readText())
        // After the update the installed manifest matches the listed one, so no update is
        // reported.
        assertFalse(SteamService.checkForAppUpdate(10).hasUpdate)
    }

    @Test
    fun verifyRestoresADamagedFile() = runBlocking {
        install()
        // Overwriting data.txt makes it differ from manifest 5001, so verification must restore
        // it.
        installed("data.txt").writeText("broken")
        val info = SteamService.downloadAppForVerify(10)!!
        val phases = mutableListOf<DownloadPhase>()
        // The listener samples the phase on every progress call, which is how VERIFYING is
        // observed.
        info.addProgressListener { phases += info.statusFlow.value }
        assertEquals(DownloadPhase.COMPLETE, awaitEnd(info))
        assertEquals("data", installed("data.txt").readText())
        assertTrue(DownloadPhase.VERIFYING in phases)
        assertTrue(SteamService.isAppInstalled(10))
    }

    /** Another store's download holds the only slot, so the Steam install waits in the queue. */
    @Test
    fun queuedInstallCancelsAndResumesThroughTheDownloadQueue() = runBlocking {
        signIn()
        suspend fun status() = DownloadCoordinator.findRecord("STEAM", "10")?.status
        // No download runs for this record; the slot is only freed when notifyFinished is called
        // for it below.
        DownloadCoordinator.requestSlot(store = "OTHER", id = "x", name = "x", installDir = tmp.newFolder("x").path)

        SteamService.downloadApp(10, listOf(11))
        awaitTrue("queued") { status() == DownloadCoordinator.QUEUED }
        // Cancelling the queued record also ends the Steam job: downloadJobs drops app 10 and
        // nothing is installed.
        DownloadCoordinator.cancel("STEAM", "10")
        awaitTrue("cancel handled") { SteamService.downloadJobs[10] == null }
        assertEquals(DownloadCoordinator.CANCELLED, status())
        assertFalse(SteamService.isAppInstalled(10))

        SteamService.downloadApp(10, listOf(11))
        awaitTrue("queued") { status() == DownloadCoordinator.QUEUED }
        // Pause then resume on a queued item puts it back in QUEUED rather than starting it,
        // because the slot is still taken.
        DownloadCoordinator.pause("STEAM", "10")
        DownloadCoordinator.resume("STEAM", "10")
        assertEquals(DownloadCoordinator.QUEUED, status())
        // Finishing the other store's record frees the slot, and the queued Steam install then
        // runs to completion.
        DownloadCoordinator.notifyFinished("OTHER", "x", DownloadCoordinator.COMPLETE)
        awaitTrue("installed") { status() == DownloadCoordinator.COMPLETE }
        assertTrue(SteamService.isAppInstalled(10))
        assertEquals("dlc", installed("dlc.pak").readText())
    }

    @Test
    fun uninstallDeletesTheGameAndItsInstallRecord() = runBlocking {
        install()
        val dir = SteamService.getAppDirPath(10)
        var done: Boolean? = null
        // The loop idles the main looper between checks so work posted there, such as the
        // callback, can run under Robolectric.
        SteamService.uninstallApp(10) { done = it }
        withTimeout(10_000) {
            while (done == null) {
                shadowOf(Looper.getMainLooper()).idle()
                delay(20)
            }
        }
        assertEquals(true, done)
        assertFalse(File(dir).exists())
        assertFalse(SteamService.isAppInstalled(10))
    }

    @Test
    fun cloudFileUploadedInABatchDownloadsBack() = runBlocking {
        signIn()
        val data = "save-1".toByteArray()
        // SHA-1 of the data as lowercase hex, passed along with the upload.
        val sha = MessageDigest.getInstance("SHA-1").digest(data).joinToString("") { "%02x".format(it) }
        // Calls run in order: begin a batch for the path, upload into it with the batch id and a
        // timestamp, then complete it; committed is what completeCloudUploadBatch returns.
        val committed = SteamService.withWnSession { s ->
            val batch = s.beginCloudUploadBatch(10, listOf("%WinMyDocuments%Game/save.dat"), emptyList(), 1L)!!
            assertTrue(s.uploadCloudFile(10, "%WinMyDocuments%Game/save.dat", data, sha, 1_700_000_000L, batch.batchId))
            s.completeCloudUploadBatch(10, batch.batchId, 1)
        }
        assertEquals(true, committed)

        // Downloading gives back the same bytes, and the file list shows change number 1 and the
        // given timestamp.
        assertArrayEquals(data, CloudFileDownload(10, "%WinMyDocuments%Game/save.dat").download())
        val list = JSONObject(SteamService.withWnSession { it.getCloudFileList(10) }!!)
        assertEquals(1L, list.getLong("currentChangeNumber"))
        assertEquals(1_700_000_000L, list.getJSONArray("files").getJSONObject(0).getLong("timestamp"))
    }

    @Test
    fun launchPreparationWritesTheClientStateOfTheGame() = runBlocking {
        install()
        // Writes client_state.json in the account folder with owned and installed apps and, for
        // app 10, its install dir, DLCs, depots and an encrypted ticket that is also stored in
        // encryptedAppTicketDao.
        SteamService.prepareLibSteamClientForLaunch(10)
        val state = JSONObject(File(account, "client_state.json").readText())
        assertEquals("[10,11]", state.getJSONArray("ownedApps").toString())
        assertEquals("[10]", state.getJSONArray("installedApps").toString())
        val game = state.getJSONObject("apps").getJSONObject("10")
        assertEquals(SteamService.getAppDirPath(10), game.getString("installDir"))
        assertEquals("[11]", game.getJSONArray("dlcs").toString())
        assertEquals(setOf(101, 111), (0 until game.getJSONArray("depots").length()).map { game.getJSONArray("depots").getInt(it) }.toSet())
        assertEquals("[11]", game.getJSONArray("ownershipDlcs").toString())
        assertTrue(game.getString("encryptedTicket").isNotEmpty())
        assertNotNull(SteamService.instance!!.encryptedAppTicketDao.getByAppId(10))
        // The first cloudQuota entry is 1 shl 30, which is 1073741824 bytes.
        assertEquals(1L shl 30, state.getJSONArray("cloudQuota").getLong(0))
    }

    @Test
    fun signingInAsAnotherAccountDropsTheFormerAccountsLicences() = runBlocking {
        awaitTrue("connected") { SteamService.isConnected }
        val svc = SteamService.instance!!
        // A different stored SteamID with a license for app 555 plays the former account; logging
        // in as gabe removes that license.
        PrefManager.steamUserSteamId64 = 76561197960265729L
        svc.licenseDao.insertAll(listOf(SteamLicense(packageId = 555, appIds = listOf(555))))
        assertTrue(SteamService.login("gabe", "pw").success)
        assertEquals(0, svc.licenseDao.countLicensesForApp(555))
    }

    @Test
    fun updateCheckSaysWhyThereIsNoUpdate() = runBlocking {
        awaitTrue("connected") { SteamService.isConnected }
        // Before login the check reports the missing connection; after login game 10 is still not
        // installed, so that message follows.
        assertEquals("Steam is not connected", SteamService.checkForAppUpdate(10).message)
        signIn()
        assertEquals("Game is not installed", SteamService.checkForAppUpdate(10).message)
    }

    @Test
    fun installSizesLeaveOutOtherLanguagesAndDlcsNotOwned() = runBlocking {
        // Game 10 gets a French-language depot of 100 bytes and a second DLC 12 with a 1000-byte
        // depot, while only 10 and 11 are licensed.
        writeApp(10, """{"appid":10,"name":"Game","type":"game","installdir":"Game","dlcappids":[11,12],
            "depots":{"101":{"manifests":{"public":{"gid":"5001","size":10}}},
                      "102":{"language":"french","manifests":{"public":{"gid":"7001","size":100}}}}}""")
        writeApp(12, """{"appid":12,"name":"Other DLC","type":"dlc","dlc_for":10,
            "depots":{"121":{"dlcappid":12,"manifests":{"public":{"gid":"8001","size":1000}}}}}""")
        signIn()
        // App 12 has no license, so sync does not store it; it is parsed and saved directly so the
        // size query can find it.
        SteamService.instance!!.saveSteamApps(listOf(SteamService.parseApp(JSONObject(File(account, "apps/12.json").readText()))))
        // 13 is depot 101's 10 plus DLC 11's 3; French depot 102 (100) and unowned DLC 12 (1000)
        // are left out.
        assertEquals(13L, SteamService.getInstallableSelectedManifestSizes(10, listOf(11, 12)).installSize)
        // Sizing DLC 11 alone gives only its own depot's 3.
        assertEquals(3L, SteamService.getDlcOnlyManifestSizes(10, 11).installSize)
    }

    @Test
    fun queueFailsARecordWhoseIdIsNoSteamApp() = runBlocking {
        signIn()
        // When OTHER finishes, the queue hands the slot to STEAM "abc", which is no app id, so the
        // record is failed with this message.
        DownloadCoordinator.requestSlot(store = "OTHER", id = "x", name = "x", installDir = tmp.newFolder("x").path)
        DownloadCoordinator.requestSlot(store = "STEAM", id = "abc", name = "abc", installDir = tmp.newFolder("abc").path)
        DownloadCoordinator.notifyFinished("OTHER", "x", DownloadCoordinator.COMPLETE)
        val record = DownloadCoordinator.findRecord("STEAM", "abc")!!
        assertEquals(DownloadCoordinator.FAILED, record.status)
        assertEquals("Invalid Steam app id 'abc'", record.errorMessage)
    }

    @Test
    fun startupRepairRecordsAGameFoundCompleteOnDisk() = runBlocking {
        install()
        // Deleting app 10's appInfo row drops the install record while the files stay on disk; the
        // repair finds the game complete, records it again with DLC 11 and reports one game
        // repaired.
        SteamService.instance!!.appInfoDao.deleteApp(10)
        assertFalse(SteamService.isAppInstalled(10))
        assertEquals(1, repairInstalledMetadataFromDisk())
        assertTrue(SteamService.isAppInstalled(10))
        assertEquals(listOf(11), SteamService.getInstalledDlcDepotsOf(10))
    }
}
