/*
 * Tests SettingsHost, the sidebar-and-content settings screen, through a test-owned
 * SettingsNavBridge and an onBack counter. The tests open pages by touch, select pages through the
 * bridge as a controller would, and use system back. They check which page shows, the bridge's
 * selected item and focus zone, and how often onBack ran.
 */
package com.caltania.cmod.feature.settings

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.fragment.app.FragmentActivity
import androidx.activity.compose.setContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsHostTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The same bridge is given to SettingsHost, so the test can read the selected item and focus
     * zone and call onSelectItem.
     */
    private val bridge = SettingsNavBridge()
    /**
     * Counts calls to the host's onBack.
     */
    private var backs = 0

    private val controller by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup() }

    private fun host(start: SettingsNavItem = SettingsNavItem.CONTAINERS) =
        controller.get().apply {
            // The profile id 7 reaches the input controls page as its "selectedProfileId"
            // argument.
            setContent { SettingsHost(bridge, startItem = start, selectedProfileId = 7, onBack = { backs++ }) }
        }

    @After
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        controller.destroy()
    }

    @Test
    fun touchOpensEachPage() {
        val activity = host()
        compose.onNodeWithText("New container").assertExists()
        // Sidebar entries may be off screen, so each one is scrolled into view before the click.
        compose.onNodeWithText("Debug").performScrollTo().performClick()
        compose.onNodeWithText("Wine debug channels").assertExists()
        assertEquals(SettingsNavItem.DEBUG, bridge.selectedItem)
        compose.onNodeWithText("Drivers").performScrollTo().performClick()
        compose.onNodeWithText("Install from file").assertExists()
        compose.onNodeWithText("Other").performScrollTo().performClick()
        compose.onNodeWithText("Game language").assertExists()
        compose.onNodeWithText("Input controls").performScrollTo().performClick()
        compose.waitForIdle()
        // The input controls page is a fragment added to the activity. single() fails if none or
        // more than one is present.
        val inputControls = activity.supportFragmentManager.fragments.filterIsInstance<InputControlsFragment>().single()
        assertEquals(7, inputControls.requireArguments().getInt("selectedProfileId"))
        compose.onNodeWithText("Containers").performScrollTo().performClick()
        compose.onNodeWithText("New container").assertExists()
        compose.onNodeWithText("Back").performScrollTo().performClick()
        // The sidebar's Back item calls onBack once.
        assertEquals(1, backs)
    }

    @Test
    fun controllerSelectsPagesAndMovesIntoTheContent() {
        host(SettingsNavItem.DEBUG)
        compose.onNodeWithText("Wine debug channels").assertExists()
        // Selecting through the bridge acts like a controller. The looper must be drained before
        // the new page shows, and focus stays in the sidebar.
        bridge.onSelectItem!!(SettingsNavItem.OTHER)
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("Game language").assertExists()
        assertEquals(SettingsNavItem.OTHER, bridge.selectedItem)
        assertEquals(SettingsFocusZone.SIDEBAR, bridge.zone)
        // a press in the content column hands it the focus
        compose.onNodeWithText("Game language").performClick()
        assertEquals(SettingsFocusZone.CONTENT, bridge.zone)
        bridge.onSelectItem!!(SettingsNavItem.DEBUG)
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("Wine debug channels").assertExists()
    }

    @Test
    fun backToTheStartPageLetsTheLeftPageOpenAgain() {
        val activity = host()
        compose.onNodeWithText("Debug").performScrollTo().performClick()
        compose.onNodeWithText("Wine debug channels").assertExists()
        // System back from a non-start page returns to the start page without calling onBack.
        // Opening Debug again must still work.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("New container").assertExists()
        assertEquals(SettingsNavItem.CONTAINERS, bridge.selectedItem)
        compose.onNodeWithText("Debug").performScrollTo().performClick()
        compose.onNodeWithText("Wine debug channels").assertExists()
        assertEquals(0, backs)
    }
}
