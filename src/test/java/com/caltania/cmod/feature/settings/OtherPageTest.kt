/*
 * Renders OtherPage directly with setContent on a plain ComponentActivity. It checks that choosing
 * "german" for the game language stores it in PrefManager.containerLanguage, and that "Open"
 * starts the setup wizard activity.
 */
package com.caltania.cmod.feature.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtherPageTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun setsTheGameLanguageAndOpensTheSetupWizard() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { OtherPage() }
        compose.onNodeWithText("english").assertExists()
        compose.onNodeWithText("Change").performClick()
        compose.onNodeWithText("german").performClick()
        compose.waitForIdle()
        assertEquals("german", PrefManager.containerLanguage)
        // Exactly one "german" node means the choice list has closed and only the shown value
        // remains.
        assertEquals(1, compose.onAllNodesWithText("german").fetchSemanticsNodes().size)

        compose.onNodeWithText("Open").performClick()
        // Compares the class name of the started intent's component.
        assertEquals(
            "com.caltania.cmod.feature.setup.SetupWizardActivity",
            shadowOf(activity).nextStartedActivity.component!!.className,
        )
    }
}
