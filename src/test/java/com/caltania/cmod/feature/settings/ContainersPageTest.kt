package com.caltania.cmod.feature.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.caltania.cmod.runtime.container.ContainerManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContainersPageTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val activity by lazy {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent { ContainersPage() } }
    }

    private fun names() = ContainerManager(activity).containers.map { it.name }.sorted()

    @Test
    fun addEditDuplicateShowInfoAndDelete() {
        activity
        // add
        compose.onNodeWithText("New container").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Games")
        compose.onNodeWithText("Confirm").performClick()
        compose.onNodeWithText("Games").assertExists()

        // edit: rename
        compose.onNodeWithText("Edit").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Play")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Play").assertExists()
        assertEquals(listOf("Play"), names())

        // duplicate after confirming
        compose.onNodeWithText("Duplicate").performClick()
        compose.onAllNodesWithText("Duplicate").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitUntil(5_000) { names().size == 2 }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Remove").fetchSemanticsNodes().size == 2 }

        // storage info
        compose.onAllNodesWithText("Storage info")[0].performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Drive C", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Used space", substring = true)).assertExists()
    }

    @Test
    fun deleteRemovesTheContainerAfterConfirming() {
        ContainerManager(activity).createContainer("Old")
        activity.setContent { ContainersPage() }
        compose.onNodeWithText("Remove").performClick()
        compose.onAllNodesWithText("Remove").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitUntil(5_000) { names().isEmpty() }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Old").fetchSemanticsNodes().isEmpty() }
    }
}
