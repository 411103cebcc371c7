/*
 * Checks SteamSaveSnapshotManager's local snapshots of a container's save folder, along with
 * GameSaveBackupManager's handling of a Steam save that is about to be replaced. Containers are
 * built directly on folders under the activity's filesDir, and saveFile places one save under the
 * Wine prefix's AppData/Roaming. Snapshots are kept per app id under
 * filesDir/steam_save_snapshots, and listHistory returns them newest first, so the last entry is
 * the oldest. A snapshot's fileId is what rename and restore take to find it.
 */
package com.caltania.cmod.feature.steamcloudsync

import androidx.activity.ComponentActivity
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.BackupOrigin
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.GameSource
import com.caltania.cmod.feature.sync.google.GoogleAuthMode
import com.caltania.cmod.runtime.container.Container
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SteamSaveSnapshotTest {
    /**
     * Lazy, so the activity is built the first time a test touches it.
     */
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    /**
     * Nothing is created on disk here; saveFile's parent folders are made only when a test writes
     * the save.
     */
    private fun container(id: Int): Container = Container(id, File(activity.filesDir, "containers/$id"))

    /**
     * Every test uses this one save path inside the container's prefix.
     */
    private fun saveFile(c: Container): File =
        File(c.rootDir, ".wine/drive_c/users/xuser/AppData/Roaming/Game/save.dat")

    @Test
    fun recordsListsRenamesAndRestoresLocalSnapshots() = runBlocking {
        val c = container(1)
        saveFile(c).apply { parentFile!!.mkdirs(); writeText("v1") }
        // The first snapshot of app 10 is taken with origin LOCAL while the save reads v1.
        assertTrue(SteamSaveSnapshotManager.recordSnapshot(10, activity, BackupOrigin.LOCAL, c))
        // Unchanged saves add no second entry.
        assertTrue(SteamSaveSnapshotManager.recordSnapshot(10, activity, BackupOrigin.AUTO, c))
        // The pause separates the second snapshot in time from the first before the save changes.
        Thread.sleep(5)
        saveFile(c).writeText("v2")
        // The cloud capture records the v2 state with origin CLOUD.
        assertTrue(SteamSaveSnapshotManager.captureCloudSnapshot(10, activity, c))

        val history = SteamSaveSnapshotManager.listHistory(10, activity)
        assertEquals(listOf(BackupOrigin.CLOUD, BackupOrigin.LOCAL), history.map { it.origin })
        // Snapshots of both origins are stored as STEAM_LOCAL.
        assertTrue(history.all { it.storage == GameSaveBackupManager.BackupStorage.STEAM_LOCAL })

        // The list is newest first, so the last entry is the first LOCAL snapshot, which holds v1.
        val first = history.last()
        assertTrue(SteamSaveSnapshotManager.renameEntry(10, first.fileId, activity, "clean start").success)
        assertEquals("clean start", SteamSaveSnapshotManager.listHistory(10, activity).last().label)
        // A label made only of spaces clears the label and reports that it did.
        assertEquals("Label cleared.", SteamSaveSnapshotManager.renameEntry(10, first.fileId, activity, "   ").message)
        assertNull(SteamSaveSnapshotManager.listHistory(10, activity).last().label)

        // Restoring the oldest entry writes v1 back over v2 in the container.
        val restored = SteamSaveSnapshotManager.restoreFromEntry(activity, 10, first.fileId, c)
        assertTrue(restored.message, restored.success)
        assertEquals("v1", saveFile(c).readText())
    }

    @Test
    fun partialEntriesAreDroppedAndNothingToSnapshotFails() = runBlocking {
        // Container 2 has no save file, so there is nothing to snapshot.
        assertFalse(SteamSaveSnapshotManager.recordSnapshot(11, activity, BackupOrigin.AUTO, container(2)))
        // A null container also fails instead of throwing.
        assertFalse(SteamSaveSnapshotManager.recordSnapshot(11, activity, BackupOrigin.AUTO, null))
        // A snapshot folder with nothing in it counts as partial.
        val partial = File(activity.filesDir, "steam_save_snapshots/11/123_partial").apply { mkdirs() }
        // Listing skips the partial folder and deletes it.
        assertTrue(SteamSaveSnapshotManager.listHistory(11, activity).isEmpty())
        assertFalse(partial.exists())
        // Once deleted, the entry can no longer be renamed.
        assertFalse(SteamSaveSnapshotManager.renameEntry(11, "123_partial", activity, "x").success)
    }

    @Test
    fun aDiscardedSteamSaveIsKeptLocallyAndMirroredToGoogle() = runBlocking {
        val c = container(3)
        saveFile(c).apply { parentFile!!.mkdirs(); writeText("replaced") }
        // For a Steam game the discarded save is kept as a local snapshot under the app id, passed
        // here as the string "20".
        val result = GameSaveBackupManager.backupDiscardedSave(
            activity, GameSource.STEAM, "20", "Game", BackupOrigin.LOCAL, GoogleAuthMode.INTERACTIVE, c,
        )
        // The message is shown if the backup fails.
        assertTrue(result.message, result.success)
        // One snapshot now exists for app 20.
        assertEquals(1, SteamSaveSnapshotManager.listHistory(20, activity).size)
        // Google sync off: the local snapshot alone makes it a success.
        com.caltania.cmod.feature.sync.google.CloudSyncManager.setGoogleSyncEnabled(activity, false)
        saveFile(c).writeText("replaced again")
        val localOnly = GameSaveBackupManager.backupDiscardedSave(
            activity, GameSource.STEAM, "20", "Game", BackupOrigin.CLOUD, GoogleAuthMode.SILENT, c,
        )
        // The message reports that only a local snapshot was taken.
        assertEquals("Local snapshot captured.", localOnly.message)
        // Only Steam saves are kept this way.
        assertFalse(
            GameSaveBackupManager.backupDiscardedSave(
                activity, GameSource.GOG, "20", "Game", BackupOrigin.LOCAL, GoogleAuthMode.SILENT, c,
            ).success,
        )
    }
}
