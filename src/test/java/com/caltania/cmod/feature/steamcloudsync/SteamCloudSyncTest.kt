/*
 * Exercises Steam save sync from end to end through SteamService, using a Steam account written by
 * writeSteamAccount. One test pushes local saves, checks for a conflict and pulls the cloud copy
 * back; the other calls the same functions with no session. setUp empties the database, clears the
 * refresh token, writes the account and creates the service, and tearDown destroys the service and
 * clears the token again. Tests wait on the service's asynchronous state with awaitTrue.
 */
package com.caltania.cmod.feature.steamcloudsync

import androidx.activity.ComponentActivity
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.app.shell.writeSteamAccount
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.feature.stores.steam.service.fetchCloudConflictSnapshot
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.BackupOrigin
import com.caltania.cmod.feature.sync.ui.pushSavesOk
import com.caltania.cmod.feature.sync.ui.syncSavesOk
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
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
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class SteamCloudSyncTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Lazy, so the activity is built only when setUp first needs it.
     */
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }
    private lateinit var controller: ServiceController<SteamService>

    @Before
    fun setUp() {
        // Room refuses clearAllTables on the main thread, so it runs on the IO dispatcher.
        runBlocking(Dispatchers.IO) { PluviaDatabase.getInstance().clearAllTables() }
        // Reset before and after each test so one test's sign-in does not carry into the next.
        PrefManager.refreshToken = ""
        val account = tmp.newFolder("account")
        // The account folder holds the fixture for one game named Game.
        writeSteamAccount(activity, account, "Game")
        // create() runs only onCreate; the service is neither started nor bound.
        controller = Robolectric.buildService(SteamService::class.java).create()
    }

    @After
    fun tearDown() {
        controller.destroy()
        PrefManager.refreshToken = ""
    }

    /**
     * Polls every 20 ms and fails with a timeout after 10 seconds.
     */
    private suspend fun awaitTrue(check: suspend () -> Boolean) = withTimeout(10_000) { while (!check()) delay(20) }

    @Test
    fun pushesLocalSavesAndPullsTheCloudCopyBack() = runBlocking {
        // Signing in is tried only once the service reports a connection.
        awaitTrue { SteamService.isConnected }
        assertTrue(SteamService.login("gabe", "pw").success)
        // App 10's info arrives asynchronously after sign-in.
        awaitTrue { SteamService.getAppInfoOf(10) != null }
        val container = ContainerManager(activity).createContainer("Steam")
        val desktop = File(container.desktopDir, "Game.desktop")
        // game_source STEAM and app_id 10 tie the shortcut to app 10.
        desktop.writeText("[Desktop Entry]\nName=Game\n\n[Extra Data]\ngame_source=STEAM\napp_id=10\n")
        val shortcut = Shortcut(container, desktop)
        // The remote folder sits in the prefix's Steam userdata, under the signed-in account id
        // and app 10.
        val remote = File(container.rootDir, ".wine/drive_c/Program Files (x86)/Steam/userdata/${SteamService.getUserSteamId()!!.accountID}/10/remote")
        File(remote, "slot/1.sav").apply { parentFile!!.mkdirs(); writeText("mine") }

        // The push uploads slot/1.sav from the remote folder.
        assertTrue(pushSavesOk(activity, shortcut))
        val cloud = SteamService.withWnSession { it.getCloudFileList(10) }!!
        // The cloud lists exactly the pushed file, by its path relative to remote.
        assertEquals(listOf("slot/1.sav"), SteamAutoCloud.parseCloudFileChangeList(cloud).files.map { it.filename })

        // In step after the push; a local change shows as a conflict once the change numbers differ.
        assertFalse(SteamService.fetchCloudConflictSnapshot(10, activity)!!.contentMismatch)
        File(remote, "slot/1.sav").writeText("changed here")
        // Dropping app 10's stored change numbers is what makes the numbers differ.
        SteamService.instance!!.changeNumbersDao.deleteByAppId(10)
        assertTrue(SteamService.fetchCloudConflictSnapshot(10, activity)!!.contentMismatch)
        // The sync pulls the cloud copy over the local change.
        assertTrue(syncSavesOk(activity, 10, container))
        assertEquals("mine", File(remote, "slot/1.sav").readText())
        // The save the pull replaced and the pulled one are both kept as snapshots.
        assertEquals(listOf(BackupOrigin.CLOUD, BackupOrigin.LOCAL), SteamSaveSnapshotManager.listHistory(10, activity).map { it.origin })
    }

    @Test
    fun pushAndPullFailWithoutASteamSession() = runBlocking {
        val container = ContainerManager(activity).createContainer("Steam")
        // This desktop entry has no game_source line.
        val desktop = File(container.desktopDir, "Game.desktop").apply { writeText("[Desktop Entry]\nName=Game\n\n[Extra Data]\napp_id=10\n") }
        assertFalse(pushSavesOk(activity, Shortcut(container, desktop)))
        assertFalse(syncSavesOk(activity, 10, container))
    }
}
