/*
 * Calls GameSaveBackupManager.backupSaveToGoogle directly inside runBlocking, against containers
 * under the activity's files folder, and checks that it refuses in three cases in turn: a silent
 * backup with no Google sign-in, a container with no save files, and Google sync switched off.
 * Only the success flag is checked, plus the exact message for the no-save case. The third case
 * runs last because switching sync off through CloudSyncManager is a setting write that the
 * earlier calls must not see.
 */
package com.caltania.cmod.feature.sync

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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleSaveBackupTest {
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    /**
     * Builds a Container object with the given id and its root at filesDir/containers/<id>.
     */
    private fun container(id: Int): Container = Container(id, File(activity.filesDir, "containers/$id"))

    /**
     * A save inside the prefix user's Documents folder; the first and last calls use a container
     * that has it.
     */
    private fun saveFile(c: Container): File =
        File(c.rootDir, ".wine/drive_c/users/xuser/Documents/My Game/slot1.sav")

    @Test
    fun backupNeedsSaveFilesASignInAndGoogleSync() = runBlocking {
        val c = container(3)
        // Without a sign-in, a silent backup is refused.
        saveFile(c).apply { parentFile!!.mkdirs(); writeText("x") }
        assertFalse(
            GameSaveBackupManager.backupSaveToGoogle(activity, GameSource.GOG, "g1", "G", BackupOrigin.AUTO, GoogleAuthMode.SILENT, c).success,
        )
        // With nothing to back up.
        val empty = GameSaveBackupManager.backupSaveToGoogle(
            activity, GameSource.GOG, "g1", "G", BackupOrigin.MANUAL, GoogleAuthMode.INTERACTIVE, container(4),
        )
        // Container 4 never gets a save file, so even an interactive manual backup fails, with the
        // no-save message.
        assertFalse(empty.success)
        assertEquals(activity.getString(com.caltania.cmod.R.string.cloud_saves_google_backup_no_save), empty.message)
        // With Google sync turned off nothing is listed.
        com.caltania.cmod.feature.sync.google.CloudSyncManager.setGoogleSyncEnabled(activity, false)
        // Container 3 still holds its save, so this refusal comes from the sync switch alone.
        assertFalse(
            GameSaveBackupManager.backupSaveToGoogle(activity, GameSource.GOG, "g1", "G", BackupOrigin.MANUAL, GoogleAuthMode.INTERACTIVE, c).success,
        )
    }
}
