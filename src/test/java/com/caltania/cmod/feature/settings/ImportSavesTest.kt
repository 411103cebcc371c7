/*
 * Imports a zip of save files into a new container's drive_c and checks where each entry lands.
 * Entries that start with Documents, with xuser/, or with users/xuser/ all end up under
 * drive_c/users/xuser. An entry under the prefix given to the dialog is skipped. An entry that
 * uses ".." does not escape. The dialog is built with an AppCompat-themed context and the set of
 * prefixes to skip.
 */
package com.caltania.cmod.feature.settings

import android.app.Application
import android.os.Looper
import android.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.runtime.container.ContainerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ImportSavesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun importsSavesIntoTheContainersDriveC() {
        val container = ContainerManager(context).createContainer("Games")
        val zip = File(context.cacheDir, "saves.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for (name in listOf("Documents/Game/a.sav", "xuser/Saved Games/b.sav", "users/xuser/AppData/c.sav", "AppData/Local/Temp/skip.tmp", "Documents/../../../../evil.sav", "other/x.sav")) {
                out.putNextEntry(ZipEntry(name))
                out.write(name.toByteArray())
                out.closeEntry()
            }
        }
        // The second argument holds the path prefixes to leave out. "AppData/Local/Temp" matches
        // the skip.tmp entry.
        val dialog = ContainerSettingsComposeDialog(
            ContextThemeWrapper(context, androidx.appcompat.R.style.Theme_AppCompat),
            setOf("AppData/Local/Temp"),
        )

        // The dialogs are made on Main, which here is the test's own thread.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        try {
            // runBlocking waits for the suspending import. The unconfined Main dispatcher runs the
            // dialogs' Main work inline on this thread.
            runBlocking { importSaves(zip, dialog, container) }
        } finally {
            // resetMain sits in finally so that a failed import does not leave the test dispatcher
            // installed as Main.
            Dispatchers.resetMain()
        }
        // Runs anything the dialogs posted to the main looper before the files are checked.
        shadowOf(Looper.getMainLooper()).idle()

        val xuser = File(container.rootDir, ".wine/drive_c/users/xuser")
        assertEquals("Documents/Game/a.sav", File(xuser, "Documents/Game/a.sav").readText())
        assertEquals("xuser/Saved Games/b.sav", File(xuser, "Saved Games/b.sav").readText())
        assertEquals("users/xuser/AppData/c.sav", File(xuser, "AppData/c.sav").readText())
        assertFalse(File(xuser, "AppData/Local/Temp/skip.tmp").exists())
        // Resolved under xuser, "Documents/../../../../evil.sav" climbs Documents → xuser → users
        // → drive_c → .wine, ending at .wine/evil.sav. Both that spot and the container root are
        // checked.
        assertFalse(File(container.rootDir, "evil.sav").exists())
        assertFalse(File(container.rootDir, ".wine/evil.sav").exists())
    }
}
