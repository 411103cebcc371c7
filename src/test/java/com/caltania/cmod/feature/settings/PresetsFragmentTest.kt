/*
 * Drives PresetsFragment through a full preset life cycle: create, rename, duplicate, remove, then
 * open a preset and type a setting. After each step it reads the stored list back through
 * loadPresetList().
 */
package com.caltania.cmod.feature.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresetsFragmentTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun presetsAreMadeRenamedDuplicatedAndRemoved() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = PresetsFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Dialogs reuse the label of the row button that opened them. The last matching node is
        // the dialog's button.
        fun last(label: String) = compose.onAllNodesWithText(label).let { it[it.fetchSemanticsNodes().size - 1] }

        compose.onNodeWithText("New preset").performClick()
        // The expected "Fast" shows that leading and trailing spaces are trimmed from the typed
        // name.
        compose.onNode(hasSetTextAction()).performTextReplacement("  Fast ")
        compose.onNodeWithText("Confirm").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Fast"), fragment.loadPresetList().map { it.name })

        compose.onNodeWithText("Rename").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Stable")
        compose.onNodeWithText("Confirm").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Stable"), fragment.loadPresetList().map { it.name })

        // a copy gets a free name
        compose.onNodeWithText("Duplicate").performClick()
        // The copy gets the first free numbered name, so "Stable" yields "Stable (2)".
        last("Duplicate").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Stable", "Stable (2)"), fragment.loadPresetList().map { it.name })

        // Index 0 is the Remove button in the first row, which is "Stable". After confirmation
        // only the copy is left.
        compose.onAllNodesWithText("Remove")[0].performClick()
        last("Remove").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Stable (2)"), fragment.loadPresetList().map { it.name })

        // An opened preset shows its settings; a value typed is saved at once.
        compose.onNodeWithText("Stable (2)").performClick()
        // The text fields follow PRESET_ENV_VARS order, so a variable's index in that list is its
        // field's index. The typed value is saved without any confirm, and env holds only that one
        // entry.
        compose.onAllNodes(hasSetTextAction())[PresetsFragment.PRESET_ENV_VARS.indexOf("BOX64_DYNAREC_SAFEFLAGS")].performTextReplacement("2")
        compose.waitForIdle()
        assertEquals(mapOf("BOX64_DYNAREC_SAFEFLAGS" to "2"), fragment.loadPresetList().single().env)
    }
}
