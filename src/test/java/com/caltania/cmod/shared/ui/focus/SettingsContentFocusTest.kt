/*
 * Drives rememberSettingsContentNav through a SettingsNavBridge the way a host would: the test
 * writes a direction into contentNavDir and bumps contentNavSignal, and the registry given through
 * LocalPaneNav moves over or runs two paneNavItem texts. It checks that the registry is not
 * controller-active at first, that DOWN then ACTIVATE runs the second item, and that LEFT hands
 * the zone back to SIDEBAR and ends controller mode.
 */
package com.caltania.cmod.shared.ui.focus

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.caltania.cmod.feature.settings.SettingsFocusZone
import com.caltania.cmod.feature.settings.SettingsNavBridge
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import com.caltania.cmod.shared.ui.nav.paneNavItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsContentFocusTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun hostSignalsMoveAndRunTheContentItemsAndLeftHandsFocusBack() {
        val bridge = SettingsNavBridge()
        val runs = mutableListOf<String>()
        lateinit var nav: PaneNavRegistry
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            nav = rememberSettingsContentNav(bridge)
            CompositionLocalProvider(LocalPaneNav provides nav) {
                Column {
                    // isFirst makes "first" the starting item, so one DOWN lands on "second" and
                    // ACTIVATE runs only that one.
                    Text("first", Modifier.paneNavItem(onClick = { runs += "first" }, isFirst = true))
                    Text("second", Modifier.paneNavItem(onClick = { runs += "second" }))
                }
            }
        }
        fun send(dir: Int) {
            // The direction goes in before the signal changes, so the step that the new signal
            // value triggers reads this direction; idling the looper runs posted state writes, and
            // waitForIdle lets Compose react.
            bridge.contentNavDir = dir
            bridge.contentNavSignal++
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
        compose.waitForIdle()
        assertFalse(nav.controllerActive)

        // Both the zone and contentControllerActive are set before any signal is sent.
        bridge.zone = SettingsFocusZone.CONTENT
        bridge.contentControllerActive = true
        send(PaneNavRegistry.DOWN)
        send(PaneNavRegistry.ACTIVATE)
        assertTrue(nav.controllerActive)
        assertEquals(listOf("second"), runs)

        // LEFT from the left-most item leaves the content, so the zone returns to SIDEBAR and
        // controller mode ends.
        send(PaneNavRegistry.LEFT)
        assertEquals(SettingsFocusZone.SIDEBAR, bridge.zone)
        assertFalse(nav.controllerActive)
    }
}
