/*
 * Tests DownloadCoordinator's shared queue under Robolectric. Each test starts from a fresh
 * database with no stores registered, then registers RecordingDispatcher instances as stores.
 * Requests go in through the GOG and Epic entry points. The decisions returned, the statuses
 * stored and the order of dispatcher calls show which download runs and which waits. Work the
 * coordinator does in the background is awaited by polling with a timeout.
 */
package com.caltania.cmod.app.service.download

import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.app.db.TestDatabase
import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.app.service.DownloadService
import com.caltania.cmod.app.service.download.DownloadCoordinator.Decision
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.requestSlot
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.service.requestDownloadDecision
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadCoordinatorTest {
    /** The store's side of the queue, recording what it is asked to do. */
    private class RecordingDispatcher : DownloadCoordinator.Dispatcher {
        /**
         * Holds each call as its verb and the game id, in the order the calls were made.
         */
        val calls = mutableListOf<String>()
        override fun startQueued(record: DownloadRecord) { calls += "start ${record.storeGameId}" }
        /**
         * Never reports a transfer as running.
         */
        override fun isTransferActive(record: DownloadRecord) = false
        override fun pauseRunning(record: DownloadRecord) { calls += "pause ${record.storeGameId}" }
        override fun cancelRunning(record: DownloadRecord) { calls += "cancel ${record.storeGameId}" }
    }

    private val app = ApplicationProvider.getApplicationContext<PluviaApp>()
    private val gog = RecordingDispatcher()

    @Before
    fun setUp() {
        TestDatabase.reset()
        // Stores registered by other tests would start what this queue holds.
        (DownloadCoordinator::class.java.getDeclaredField("dispatchers").apply { isAccessible = true }
            .get(DownloadCoordinator) as MutableMap<*, *>).clear()
    }

    /**
     * Null when the coordinator holds no GOG record for the game.
     */
    private suspend fun status(id: String) = DownloadCoordinator.findRecord("GOG", id)?.status

    private suspend fun request(id: String) =
        requestDownloadDecision(id, GOGGame(id = id, title = "Game $id"), "/games/$id", listOf(7), null)

    /** The Downloads tab's calls return at once; the queue acts on them in the background. */
    private suspend fun awaitStatus(id: String, expected: String) = withTimeout(5_000) {
        // Polls every 10 ms; after 5 seconds withTimeout throws and the test fails.
        while (status(id) != expected) delay(10)
    }

    @Test
    fun startsDownloadsOfAllStoresInTheOrderTheyCame() = runBlocking {
        DownloadCoordinator.registerDispatcher("GOG", gog)
        assertTrue(request("1") is Decision.Start)
        // A second request for a game already in the queue is rejected.
        assertTrue(request("1") is Decision.Rejected)
        // Starting a download also started DownloadService.
        assertEquals(DownloadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val epicGame = EpicGame(id = 2, appName = "e2", title = "Epic game")
        // The Epic request is queued, not started, while GOG game 1 is running.
        assertTrue(requestSlot(2, epicGame, "/games/e2", listOf(4), "english") is Decision.Queued)

        // The Epic download waits for its store; a request that comes meanwhile waits behind it.
        DownloadCoordinator.notifyFinished("GOG", "1", "COMPLETE")
        assertTrue(request("3") is Decision.Queued)
        assertEquals("QUEUED", DownloadCoordinator.findRecord("EPIC", "2")!!.status)
        val epic = RecordingDispatcher()
        DownloadCoordinator.registerDispatcher("EPIC", epic)
        // Once the Epic store registers, its waiting download is started in the background.
        withTimeout(5_000) { while (epic.calls.isEmpty()) delay(10) }
        assertEquals(listOf("start 2"), epic.calls)
        assertEquals("QUEUED", status("3"))

        DownloadCoordinator.notifyFinished("EPIC", "2", "COMPLETE")
        // Game 3 is started as soon as the Epic download finishes, with no wait needed.
        assertEquals(listOf("start 3"), gog.calls)
        DownloadService.clearCompletedDownloads()
        // GOG game 1 finished as COMPLETE, so clearing completed downloads removes its record.
        withTimeout(5_000) { while (DownloadCoordinator.findRecord("GOG", "1") != null) delay(10) }
    }

    @Test
    fun pausesResumesAndCancelsThroughTheStoresDispatcher() = runBlocking {
        DownloadCoordinator.registerDispatcher("GOG", gog)
        request("1")
        request("2")
        // The Downloads tab names a download by store and game id joined with an underscore.
        DownloadService.pauseDownload("GOG_1")
        awaitStatus("1", "PAUSED")
        // After game 1 pauses, the waiting game 2 is started.
        assertEquals(listOf("pause 1", "start 2"), gog.calls)

        DownloadService.resumeDownload("GOG_1")
        // Resumed while game 2 runs, game 1 goes back to waiting as QUEUED.
        awaitStatus("1", "QUEUED")
        DownloadCoordinator.cancelAll()
        assertEquals(listOf("pause 1", "start 2", "cancel 1", "cancel 2"), gog.calls)
        assertEquals("CANCELLED", status("1"))
        assertEquals("CANCELLED", status("2"))
        DownloadCoordinator.resume("GOG", "2")
        // A cancelled download is not resumed.
        assertEquals("CANCELLED", status("2"))
    }

    @Test
    fun restoresTheQueueAtTheNextStart() = runBlocking {
        val dao = PluviaDatabase.getInstance().downloadRecordDao()
        for ((game, state) in listOf("1" to "DOWNLOADING", "2" to "QUEUED")) {
            // Rows are written straight to the table, as a previous run would leave them.
            dao.upsert(DownloadRecord(0, "GOG", game, "G", "", "/g", "", "", "DOWNLOAD", state, 5, 10, null, 1, 1))
        }
        // Re-reading the rows at init turns the download that was running into PAUSED. The queued
        // one is started once its store registers.
        DownloadCoordinator.init(dao)
        DownloadCoordinator.registerDispatcher("GOG", gog)
        assertEquals("PAUSED", status("1"))
        assertEquals("DOWNLOADING", status("2"))
        assertEquals(listOf("start 2"), gog.calls)
        // Only GOG records were restored.
        assertNull(DownloadCoordinator.findRecord("EPIC", "1"))
    }
}
