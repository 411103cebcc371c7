/*
 * Tests PluviaDatabase under Robolectric by writing through each DAO and reading the rows back.
 * This checks the type converters (lists, enums, byte arrays), the replace and upsert rules, and
 * the guarded updates. Each test gets a database built in setUp and closed in tearDown. The schema
 * test swaps it for one opened on the file the app's singleton uses, so tearDown closes that one
 * instead.
 */
package com.caltania.cmod.app.db

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.AppInfo
import com.caltania.cmod.feature.stores.steam.data.DownloadingAppInfo
import com.caltania.cmod.feature.stores.steam.data.EncryptedAppTicket
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.data.SteamLicense
import com.caltania.cmod.feature.stores.steam.data.UFS
import com.caltania.cmod.feature.stores.steam.enums.AppType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluviaDatabaseTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var db: PluviaDatabase

    /**
     * Builds a separate Room instance under the app's database name, apart from the singleton.
     */
    private fun open(): PluviaDatabase =
        Room.databaseBuilder(context, PluviaDatabase::class.java, PluviaDatabase.DATABASE_NAME).build()

    @Before
    fun setUp() {
        db = open()
    }

    @After
    fun tearDown() {
        db.close()
    }

    /**
     * Every record is a GOG record; records differ only in game id and status, and all timestamps
     * are 1.
     */
    private fun record(game: String, status: String = "QUEUED") =
        DownloadRecord(
            store = "GOG", storeGameId = game, title = "T$game", artUrl = "", installPath = "/g/$game",
            selectedDlcs = "1,2", language = "en", taskType = "DOWNLOAD", status = status,
            createdAt = 1L, updatedAt = 1L,
        )

    @Test
    fun opensFreshAndReopensItsOwnSchema7File() = runBlocking {
        // Replaces the app's singleton with a fresh database and returns it.
        val first = TestDatabase.reset()
        first.gogGameDao().insert(GOGGame(id = "g1", title = "Kept"))
        // The app's instance stays open for other tests; its file is opened again beside it.
        val file = checkNotNull(first.openHelper.readableDatabase.path)
        // Closed before the variable is reassigned, since tearDown closes only the instance db
        // holds at the end.
        db.close()
        db = Room.databaseBuilder(context, PluviaDatabase::class.java, file).build()
        assertEquals("Kept", db.gogGameDao().getById("g1")?.title)
        assertEquals(7, db.openHelper.readableDatabase.version)
    }

    @Test
    fun storeGamesReadBack() = runBlocking {
        val gog = db.gogGameDao()
        // One genre string contains a comma. Reading it back as a single element shows the list
        // converter does not split inside an item.
        gog.insertAll(
            listOf(
                GOGGame(id = "a", title = "B game", genres = listOf("RPG, Action"), isInstalled = true, installPath = "/a"),
                GOGGame(id = "b", title = "A hidden", exclude = true),
            ),
        )
        assertEquals(listOf("RPG, Action"), gog.getById("a")?.genres)
        // An upsert carrying only a new title: the title changes, while the stored install path
        // and installed flag stay.
        gog.upsertPreservingInstallStatus(listOf(GOGGame(id = "a", title = "B game v2")))
        val stored = gog.getById("a")!!
        assertEquals("B game v2" to "/a", stored.title to stored.installPath)
        assertTrue(stored.isInstalled)
        // The excluded game b is left out of getAll but returned by
        // getAllGameIdsIncludingExcluded. The ids are sorted because their order is not checked.
        assertEquals(listOf("a"), gog.getAll().first().map { it.id })
        assertEquals(listOf("a", "b"), gog.getAllGameIdsIncludingExcluded().sorted())

        val epic = db.epicGameDao()
        // The id is left for the database to assign, so the returned row id must be positive. The
        // tag holds a quote to check that the converter keeps it intact.
        val epicId = epic.insert(EpicGame(title = "E", tags = listOf("x\"y"), type = AppType.dlc, artSquare = "sq")).toInt()
        val game = epic.getById(epicId)!!
        assertTrue(epicId > 0)
        assertEquals(listOf("x\"y") to AppType.dlc, game.tags to game.type)
        epic.update(game.copy(installPath = "/e"))
        assertEquals("/e", epic.getById(epicId)?.installPath)

        val steam = db.steamAppDao()
        val app = SteamApp(id = 10, name = "S", type = AppType.game, dlcAppIds = listOf(11), ufs = UFS(1024, 5, listOf("saves/*")))
        // App 11 has a depot and app 12 has none, and only 11 comes back as downloadable DLC of
        // app 10. Id 99 was never stored, so findExistingIds returns just 10 and 12.
        steam.insertAll(listOf(app, SteamApp(id = 11, dlcForAppId = 10, depots = "{\"5\":{}}"), SteamApp(id = 12, dlcForAppId = 10)))
        assertEquals(app, steam.findApp(10))
        assertEquals(listOf(11), steam.findDownloadableDLCApps(10)?.map { it.id })
        assertEquals(listOf(10, 12), steam.findExistingIds(listOf(10, 12, 99)).sorted())
        steam.setPackageIdForApps(listOf(10, 11), 7)
        // App 12 was not in the update, so its package id stays 0.
        assertEquals(listOf(7, 7, 0), steam.getAllAsList().sortedBy { it.id }.map { it.packageId })
    }

    @Test
    fun downloadRecordsKeepProgressStatusAndOneRowPerGame() = runBlocking {
        val dao = db.downloadRecordDao()
        val id = dao.upsert(record("1"))
        assertEquals(1, dao.updateProgress(id, 500, 1000, 2L))
        // A count of 400, lower than the stored 500, with the same total of 1000 is ignored.
        dao.updateProgress(id, 400, 1000, 3L)
        assertEquals(500L to 1000L, dao.findById(id)!!.let { it.bytesDownloaded to it.bytesTotal })
        // With a new total of 2000, the lower count of 400 is taken.
        dao.updateProgress(id, 400, 2000, 4L)
        assertEquals(400L, dao.findById(id)!!.bytesDownloaded)
        dao.updateStatus(id, "FAILED", "disk full", 5L)
        assertEquals("FAILED" to "disk full", dao.findByStoreGame("GOG", "1")!!.let { it.status to it.errorMessage })

        // A second record for the same store and game replaces the first instead of adding a row.
        val again = dao.upsert(record("1"))
        dao.upsert(record("2", status = "COMPLETE"))
        // Only the replacing row is QUEUED, because game 2 was stored as COMPLETE.
        assertEquals(listOf(again), dao.findByStatus("QUEUED").map { it.id })
        assertNull(dao.findById(id))
        // Only game 2's COMPLETE row counts as finished, so one row goes. Game 1's QUEUED row then
        // becomes PAUSED.
        assertEquals(1, dao.deleteFinished())
        assertEquals(1, dao.replaceStatus("QUEUED", "PAUSED", 6L))
        assertEquals(1, dao.countByStatus("PAUSED"))
    }

    @Test
    fun steamBookkeepingReadsBack() = runBlocking {
        val changes = db.appChangeNumbersDao()
        changes.insert(5, 100L)
        // A second change number for app 5 replaces the first rather than adding a row.
        changes.insert(5, 101L)
        assertEquals(101L, changes.getByAppId(5)?.changeNumber)
        assertEquals(1, changes.getAll().size)

        val downloading = db.downloadingAppInfoDao()
        downloading.insert(DownloadingAppInfo(5, listOf(6, 7)))
        assertEquals(listOf(6, 7), downloading.getDownloadingApp(5)?.dlcAppIds)
        downloading.deleteApp(5)
        assertNull(downloading.getDownloadingApp(5))

        val licenses = db.steamLicenseDao()
        licenses.insertAll(listOf(SteamLicense(1, appIds = listOf(112, 120)), SteamLicense(2)))
        // License 1 holds 112 and 120, yet neither counts for app 12: the match is on whole ids.
        assertEquals(0, licenses.countLicensesForApp(12))
        licenses.updateApps(2, listOf(12))
        assertEquals(1, licenses.countLicensesForApp(12))

        val appInfo = db.appInfoDao()
        appInfo.insert(AppInfo(5, isDownloaded = true, downloadedDepots = listOf(51, 52)))
        appInfo.insert(AppInfo(6))
        assertEquals(listOf(51, 52), appInfo.getInstalledApp(5)?.downloadedDepots)
        // Only app 5 is marked downloaded, so app 6 is left out.
        assertEquals(listOf(5), appInfo.getAllInstalledAppIds())

        val tickets = db.encryptedAppTicketDao()
        tickets.insert(EncryptedAppTicket(5, 1, 2, 3, 4, 5, byteArrayOf(1, 2), 9L))
        tickets.insert(EncryptedAppTicket(5, 1, 2, 3, 4, 5, byteArrayOf(3), 10L))
        // The second ticket for app 5 replaced the first. Byte arrays are compared by content
        // here, which assertEquals would not do.
        assertArrayEquals(byteArrayOf(3), tickets.getByAppId(5)?.encryptedTicket)
    }
}
