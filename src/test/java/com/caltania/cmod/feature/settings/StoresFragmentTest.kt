/*
 * Tests StoresFragment's signed-in status. A refresh token is stored in the GOG preferences before
 * the fragment opens. The test then checks the per-store flags and labels, signs out, and checks
 * that every store reads "Not signed in".
 */
package com.caltania.cmod.feature.settings

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import com.caltania.cmod.feature.stores.gog.service.GOGConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoresFragmentTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val controller by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup() }

    @After
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        controller.destroy()
    }

    @Test
    fun showsWhichStoresAreSignedInAndSignsOut() {
        val activity = controller.get()
        // Only GOG gets a token. The flag list has three entries with only the second true, so
        // GOG's entry is the second.
        activity.getSharedPreferences(GOGConstants.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("refresh_token", "r1").commit()
        val fragment = StoresFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertEquals(listOf(false, true, false), fragment.signedIn.value)
        assertEquals(1, compose.onAllNodesWithText("Signed in").fetchSemanticsNodes().size)
        assertEquals(2, compose.onAllNodesWithText("Not signed in").fetchSemanticsNodes().size)

        compose.onNodeWithText("Sign out").performClick()
        // The first "Sign out" opens a confirmation. The last matching node is its button.
        compose.onAllNodesWithText("Sign out").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        // After signing out, all three flags are false and all three rows show "Not signed in".
        assertEquals(listOf(false, false, false), fragment.signedIn.value)
        assertEquals(3, compose.onAllNodesWithText("Not signed in").fetchSemanticsNodes().size)
    }
}
