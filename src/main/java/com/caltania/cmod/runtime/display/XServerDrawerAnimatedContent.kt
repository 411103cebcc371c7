/*
 * Builds the drawer's top rail and a divider from values fixed at construction, and turns rail
 * selections into calls to onOpenPaneChange. The caller supplies the open pane and the navigation
 * cursor values, and the rail reports tab counts and cursor moves back through the passed
 * callbacks.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Drawer root column: the top rail followed by a thin divider. Call sites pass
 * project [DrawerPane] values.
 */
internal class XServerDrawerAnimatedContent(
    private val state: XServerDrawerState,
    private val openPane: DrawerPane?,
    private val onOpenPaneChange: (DrawerPane?) -> Unit,
    private val menuNavRegion: Int,
    private val menuNavIndex: Int,
    private val menuActivateSignal: Int,
    private val onSetTabCount: (Int) -> Unit,
    private val onCursor: (Int, Int) -> Unit,
    private val controllerActive: Boolean,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // openPane is a remember key for onPaneSelect, so the toggle lambda is rebuilt whenever
        // the open pane changes; keyed on the callback alone, it would keep comparing against the
        // first pane it captured. Example: with HUD open, selecting HUD sends null and selecting
        // OUTPUT sends OUTPUT. onTopPaneClick always sends null.
        Column {
            // Selecting the already open pane closes it again.
            TopRail(
                state = state,
                openPane = openPane,
                onPaneSelect = remember(onOpenPaneChange, openPane) { { spec -> onOpenPaneChange(if (openPane == spec.pane) null else spec.pane) } },
                onTopPaneClick = remember(onOpenPaneChange) { { onOpenPaneChange(null) } },
                tabNavRegion = menuNavRegion,
                tabNavIndex = menuNavIndex,
                tabActivateSignal = menuActivateSignal,
                onSetTabCount = onSetTabCount,
                onCursor = onCursor,
                focusRequestKey = controllerActive,
            )
            ThinDivider()
        }
    }
}
