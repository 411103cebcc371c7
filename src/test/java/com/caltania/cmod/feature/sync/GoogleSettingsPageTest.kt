/*
 * Renders GoogleScreenContent and walks it from "Not signed in" through sign-in, a backup of the
 * store logins and switching Google sync off. Setting a Steam refresh token first gives the device
 * one local store login, which shows as "This device: steam" and, after the backup, as "Google:
 * steam". Before each button press the test waits up to 15 seconds for every "Working…" label to
 * disappear, so no press lands while the screen is still busy. At the end, the cached login state
 * still lists steam as a remote store after sync is off.
 */
package com.caltania.cmod.feature.sync

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.feature.sync.google.CloudSyncManager
import com.caltania.cmod.feature.sync.google.GoogleScreenContent
import com.caltania.cmod.shared.theme.WinNativeTheme
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleSettingsPageTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun signsInBacksUpTheLoginsAndTurnsSyncOff() {
        // A non-empty token is what makes steam show as a login on this device.
        PrefManager.refreshToken = "token"
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        activity.setContent { WinNativeTheme { GoogleScreenContent(PaneNavRegistry()) } }

        rule.onNodeWithText("Not signed in").assertExists()
        rule.onNodeWithText("Sign in to Google Play Games first.").assertExists()
        // The page loads on opening; Sign in is pressed only after that load has finished.
        rule.waitUntil(15_000) { rule.onAllNodesWithTextCount("Working…") == 0 }
        rule.onNodeWithText("Sign in").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithTextCount("Connected") > 0 }
        rule.onNodeWithText("This device: steam").assertExists()

        rule.waitUntil(15_000) { rule.onAllNodesWithTextCount("Working…") == 0 }
        rule.onNodeWithText("Back up").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithTextCount("Google: steam") > 0 }

        rule.waitUntil(15_000) { rule.onAllNodesWithTextCount("Working…") == 0 }
        rule.onNodeWithText("Google sync").performClick()
        rule.waitForIdle()
        // Clicking the "Google sync" row switches the setting off right away.
        assertFalse(CloudSyncManager.isGoogleSyncEnabled(activity))
        rule.onNodeWithText("Google sync is turned off.").assertExists()
        // Turning sync off leaves the cached record of the backed-up logins in place.
        assertEquals(setOf("steam"), CloudSyncManager.readCachedStoreLoginState(activity).remoteStores)
        controller.destroy()
    }

    /**
     * Counts nodes with the text, returning 0 instead of failing, for use in waitUntil.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String): Int =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
