/*
 * Opens the Steam, Epic and GOG save-conflict dialogs on a Robolectric ComponentActivity and
 * checks, through the rendered text and clicks, which callback fires and with what argument. Each
 * callback appends a "source choice:argument" string to a list, so one list assertion checks the
 * order, the chosen side and the flag together. The main looper is run before that assertion, so
 * any work posted by a click has finished by then. The Steam test also checks that the keep-backup
 * checkbox writes its setting as soon as it is clicked.
 */
package com.caltania.cmod.feature.sync

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.robolectric.Robolectric
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caltania.cmod.feature.steamcloudsync.SteamCloudConflictDialog
import com.caltania.cmod.feature.steamcloudsync.SteamCloudConflictTimestamps
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudConflictDialogsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Lazy, so the activity is built on first use inside the test; tearDown always destroys it.
     */
    private val controller by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup() }
    private val activity get() = controller.get()

    // Destroying the activity disposes its compositions, which would otherwise outlive the test.
    @After
    fun tearDown() {
        controller.destroy()
    }

    @Test
    fun steamDialogHandsOnTheChoiceAndStoresTheKeepBackupSetting() {
        val chosen = mutableListOf<String>()
        run {
            SteamCloudConflictDialog.show(
                activity,
                SteamCloudConflictTimestamps("Today 10:00", "Yesterday 09:00"),
                onUseCloud = { chosen += "cloud:$it" },
                onUseLocal = { chosen += "local:$it" },
            )
        }
        // The second timestamp is the one labelled as the cloud's: ("Today 10:00", "Yesterday
        // 09:00") shows "Cloud: Yesterday 09:00".
        rule.onNodeWithText("Cloud: Yesterday 09:00").assertExists()
        rule.onNodeWithText("Keep a backup of the replaced save").performClick()
        // The setting must be on before the click, since one click leaves it off; it is stored
        // before any choice is made.
        assertFalse(GameSaveBackupManager.isKeepReplacedBackupEnabled(activity))
        rule.onNodeWithText("Use local save").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A single entry shows that only onUseLocal ran, with false as its argument.
        assertEquals(listOf("local:false"), chosen)
        // Making a choice closes the dialog.
        rule.onNodeWithText("Use local save").assertDoesNotExist()
    }

    @Test
    fun epicAndGogDialogsHandOnTheChoice() {
        val chosen = mutableListOf<String>()
        run {
            EpicCloudConflictDialog.show(
                activity,
                EpicCloudConflictTimestamps("a", "b"),
                onUseCloud = { chosen += "epic cloud:$it" },
                onUseLocal = { chosen += "epic local:$it" },
            )
        }
        // The Epic dialog is answered and closed before the GOG one opens, so the later text
        // lookups match only GOG's.
        rule.onNodeWithText("Use cloud save").performClick()
        run {
            GogCloudConflictDialog.show(
                activity,
                GogCloudConflictTimestamps("c", "d"),
                onUseCloud = { chosen += "gog cloud:$it" },
                onUseLocal = { chosen += "gog local:$it" },
            )
        }
        // The first timestamp is labelled as the device's: ("c", "d") shows "This device: c".
        rule.onNodeWithText("This device: c").assertExists()
        // Only a Steam save replaced can be kept: these offer no backup box.
        rule.onNodeWithText("Keep a backup of the replaced save").assertDoesNotExist()
        rule.onNodeWithText("Use local save").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The list records the Epic cloud pick first, then the GOG local pick.
        assertEquals(listOf("epic cloud:false", "gog local:false"), chosen)
    }
}
