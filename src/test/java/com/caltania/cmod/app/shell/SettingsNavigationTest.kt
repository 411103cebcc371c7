/*
 * Reaches the hub's settings destination in the same ways the app does: navigateToSettings with an
 * item, the top bar's Settings button, the controller's Start key and the setup wizard's extras on
 * a new intent. Each test checks the bridge's selectedItem, and checks that Back or B leaves
 * settings by clearing the bridge. The controller tests then send D-pad and A keys to the
 * activity, or to a dialog window's callback, and check each page's effect: a switched setting, an
 * opened dialog, saved debug channels or a started document picker. The class keeps its own
 * compose rule and controller instead of the shared base class. Each test resets only the database
 * and adds no custom game.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.app.db.TestDatabase
import com.caltania.cmod.feature.settings.ContainerSettingsComposeDialog
import com.caltania.cmod.feature.settings.DebugFragment
import com.caltania.cmod.feature.settings.SettingsNavItem
import com.caltania.cmod.feature.setup.SetupWizardActivity
import com.caltania.cmod.feature.sync.google.CloudSyncManager
import com.caltania.cmod.runtime.container.ContainerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The settings destination of the hub, reached as the app reaches it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SettingsNavigationTest {
    /**
     * The empty rule launches nothing; it only finds the compose content of the activity built by
     * Robolectric.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private var controller: ActivityController<UnifiedActivity>? = null

    /**
     * Only the database is reset here; containers the tests need are created by those tests.
     */
    @Before fun reset() { TestDatabase.reset() }

    @After fun release() {
        // Dialogs are dismissed before the activity is destroyed, and the looper is idled so that
        // posted work does not run into the next test.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A null intent gives the default launch; setup runs the activity up to resumed, and the
     * controller is kept for release and newIntent.
     */
    private fun start(intent: Intent? = null): UnifiedActivity =
        Robolectric.buildActivity(UnifiedActivity::class.java, intent).setup().also { controller = it }.get().also { compose.waitForIdle() }

    @Test
    fun hubOpensSettingsOnTheItemAskedAndBackReturnsToTheHub() {
        val activity = start()
        activity.navigateToSettings(SettingsNavItem.OTHER)
        compose.waitForIdle()
        compose.onNodeWithText("Game language").assertExists()
        // The bridge exists only while settings are shown, and records the item the page opened
        // on.
        assertEquals(SettingsNavItem.OTHER, activity.settingsNavBridge!!.selectedItem)
        // Back is scrolled into view first, since it may lie below the visible part of the
        // navigation.
        compose.onNodeWithText("Back").performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Menu").assertExists()
        assertNull(activity.settingsNavBridge)
    }

    @Test
    fun theTopBarsSettingsButtonOpensTheSettingsAsStartDoes() {
        val activity = start()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.waitForIdle()
        // The top bar button opens the same item as Start does in the controller test.
        assertEquals(SettingsNavItem.STORES, activity.settingsNavBridge!!.selectedItem)
    }

    @Test
    fun setupWizardExtrasOpenTheContainerSettings() {
        // The container exists before the activity starts, so its id can be found when the extras
        // arrive.
        val container = ContainerManager(context).createContainer("Wizard")
        val activity = start()
        // The new intent reaches the running activity, as the wizard's return would, naming the
        // settings item by its enum name and giving the container to edit.
        controller!!.newIntent(
            Intent().setClassName(context, SetupWizardActivity.UNIFIED_ACTIVITY)
                .putExtra(SetupWizardActivity.EXTRA_SETTINGS_ITEM, "CONTAINERS")
                .putExtra(SetupWizardActivity.EXTRA_EDIT_CONTAINER_ID, container.id),
        )
        // The page opens the dialog as it comes in: let the navigation run without waiting for the dialog's idle.
        repeat(5) { compose.mainClock.advanceTimeBy(200); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(SettingsNavItem.CONTAINERS, activity.settingsNavBridge!!.selectedItem)
        assertTrue(ShadowDialog.getLatestDialog() is ContainerSettingsComposeDialog)
        // The dialog is expected both to be the container editor and to be showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun controllerStartOpensStoresAndBAsksToExit() {
        val activity = start()
        // On the hub, B asks before closing the app; Cancel keeps the app open for the Start key.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B))
        compose.waitForIdle()
        compose.onNodeWithText("Close the app?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START))
        compose.waitForIdle()
        assertEquals(SettingsNavItem.STORES, activity.settingsNavBridge!!.selectedItem)
        compose.onNodeWithText("CONNECTED STORES").assertExists()
        // Down moves the selection to the next navigation item, whose page shows the Wine debug
        // channels row.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        compose.waitForIdle()
        compose.onNodeWithText("Wine debug channels").assertExists()
        // Inside settings, B leaves them instead of asking to exit.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B))
        compose.waitForIdle()
        assertNull(activity.settingsNavBridge)
    }

    @Test
    fun googlePageTakesControllerKeysThroughTheActivitysBridge() {
        val activity = start()
        activity.navigateToSettings(SettingsNavItem.GOOGLE)
        // The page shows Working… while it loads, and keys sent before it finishes could land on
        // the wrong item.
        compose.waitUntil(15_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Working…")).fetchSemanticsNodes().isEmpty() }
        // Right moves into the page; the first A picks its first item (the sync switch), the second presses it.
        for (key in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_A)) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            compose.waitForIdle()
        }
        // After the press, Google sync reads as disabled from the activity's stored setting.
        assertFalse(CloudSyncManager.isGoogleSyncEnabled(activity))
    }

    @Test
    fun containersPageOpensAContainersEditDialogByController() {
        // The extra container gives the page a card with an Edit button beyond the add card.
        ContainerManager(context).createContainer("Pad")
        val activity = start()
        activity.navigateToSettings(SettingsNavItem.CONTAINERS)
        compose.waitForIdle()
        // Right enters the page on its add card; right twice more reaches the card's Edit, which A presses.
        repeat(3) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            compose.waitForIdle()
        }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        // As in the wizard test, the clock and looper are stepped while the dialog opens, rather
        // than waiting for idle.
        repeat(5) { compose.mainClock.advanceTimeBy(200); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(ShadowDialog.getLatestDialog() is ContainerSettingsComposeDialog)
    }

    @Test
    fun debugChannelsDialogTogglesAndSavesByController() {
        val activity = start()
        activity.navigateToSettings(SettingsNavItem.DEBUG)
        compose.waitForIdle()
        // Right enters the page, A picks its channels row, A opens the dialog.
        for (key in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_A)) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            compose.waitForIdle()
        }
        // The dialog has its own window, so its keys go through that window's callback; the
        // activity's dispatchKeyEvent would not reach the dialog.
        val window = ShadowDialog.getLatestDialog().window!!
        // Down picks the first chip (warn), A turns it off; down past the chips to Cancel, right to Save, A.
        val keys = listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A) +
            List(12) { KeyEvent.KEYCODE_DPAD_DOWN } + listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A)
        for (key in keys) {
            window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            compose.waitForIdle()
        }
        // After Save, the row lists the channels left, and wineDebugChannels reads the same two
        // back from storage.
        compose.onNodeWithText("err, fixme").assertExists()
        assertEquals(listOf("err", "fixme"), DebugFragment.wineDebugChannels(context))
    }

    @Test
    fun driversPageButtonTakesTheControllersA() {
        val activity = start()
        activity.navigateToSettings(SettingsNavItem.DRIVERS)
        compose.waitForIdle()
        // The first A picks the page's first button (install from a file), the second presses it.
        for (key in listOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_A)) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            compose.waitForIdle()
        }
        // Pressing install from a file starts a document picker for a result, read here from the
        // shadow activity.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }
}
