/*
 * Drives a library game's detail popup in the launcher activity. The popup is opened by touching
 * the game's card or with the controller's X, and it leads to Play, the cloud saves pane, save
 * import and export, and Steam achievements. The save tests work on the Documents folder in the
 * Default container's Wine prefix. pick answers the document picker the popup starts through
 * Robolectric's shadow activity, so no real picker runs. Results arrive after the click returns,
 * so tests wait on toasts or nodes with idleUntil.
 */
package com.caltania.cmod.app.shell

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.feature.stores.steam.data.AppInfo
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.runtime.container.ContainerManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A library game's detail popup, opened by touching its card in the launcher activity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class LibraryGameDetailTest : HubActivityTest() {
    /** Starts the hub with custom game Alpha and touches its card. */
    private fun openDetail(): UnifiedActivity {
        // startHub adds Alpha and waits for its card; click then touches the card by its text.
        val activity = startHub()
        click("Alpha")
        return activity
    }

    /**
     * As a getter, it resolves the single container each time; single() fails if any container
     * besides Default exists.
     */
    private val documents get() = File(ContainerManager(context).containers.single().rootDir, ".wine/drive_c/users/xuser/Documents")

    /** Answers the document picker the popup started with [uri]. */
    private fun pick(activity: UnifiedActivity, uri: Uri) {
        // This needs a request still pending from the last click; without one, request is null and
        // the next line throws.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The OK result carries the uri in its data, as a real picker's would, and goes back under
        // the request's own intent.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun theControllersXOpensTheDetailWithItsCloudSavesPaneAndPlay() {
        val activity = startHub()
        // With Alpha's card selected, X opens its detail, and the Cloud saves entry then appears
        // in the popup.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X))
        idleUntil { compose.onAllNodesWithText("Cloud saves").fetchSemanticsNodes().isNotEmpty() }
        click("Cloud saves")
        // The pane's own close button shows, and takes it back to the detail.
        click("Close")
        click("Play")
        // peek waits without consuming the intent; the next line consumes it.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("com.caltania.cmod.runtime.display.XServerDisplayActivity", shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun importedSavesLandInTheContainersDocuments() {
        val zip = File(context.cacheDir, "in.zip")
        // The zip holds one entry under Documents/, and the import must put its file directly into
        // the container's Documents folder.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("Documents/x.sav")); it.write("save".toByteArray()) }
        val activity = openDetail()
        click("Save management")
        click("Import saves")
        // The last of these clicks starts the document picker that pick answers.
        click("Import")
        pick(activity, Uri.fromFile(zip))
        idleUntil { ShadowToast.getTextOfLatestToast() == "Saves imported" }
        assertEquals("save", File(documents, "x.sav").readText())
    }

    @Test
    fun exportWritesTheSavesToTheChosenZip() {
        // The save is written before the popup opens, so the export finds it.
        File(documents, "x.sav").apply { parentFile!!.mkdirs(); writeText("save") }
        val activity = openDetail()
        // The picked document: a provider's stream (closing a file uri's stream needs JDK internals here).
        val out = ByteArrayOutputStream()
        val picked = Uri.parse("content://documents/Alpha.zip")
        // The shadow resolver hands out this stream for the uri, so the exported zip can be read
        // from memory.
        shadowOf(activity.contentResolver).registerOutputStream(picked, out)
        click("Save management")
        click("Export saves")
        click("Export")
        pick(activity, picked)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Saves exported" }
        // generateSequence stops when nextEntry returns null; each entry's bytes are read while it
        // is the current one.
        val entries = ZipInputStream(out.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
        }
        // The export keeps the Documents/ prefix, the same layout the import test feeds in.
        assertEquals("save", entries["Documents/x.sav"])
    }

    @Test
    fun aSteamGamesAchievementsOpenFromItsDetailAndTheirBackClosesThem() {
        val db = PluviaDatabase.getInstance(context)
        runBlocking {
            db.steamAppDao().insertAll(listOf(SteamApp(id = 10, name = "Valley")))
            // The downloaded AppInfo puts the Steam app in the library next to Alpha.
            db.appInfoDao().insert(AppInfo(10, isDownloaded = true))
        }
        startHub()
        idleUntil { compose.onAllNodesWithText("Valley").fetchSemanticsNodes().isNotEmpty() }
        click("Valley")
        click("Achievements")
        // With no achievement data the page shows its empty message; Back must close it and leave
        // the detail's Play button.
        idleUntil { compose.onAllNodesWithText("This game has no achievements").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Back").performClick()
        idleUntil { compose.onAllNodesWithText("This game has no achievements").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Play").assertExists()
    }
}
