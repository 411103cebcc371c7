/*
 * Gathers every value the drawer menu needs and, when invoked inside a BoxWithConstraints, turns
 * the box's maximum height into a pane scale before composing the menu. Except for the box scope,
 * all inputs are fixed at construction, so one instance always renders the same pane, cursor and
 * callbacks. Its only output is a call to XServerDrawerMenuContent, wrapped in the scale provider.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState

/**
 * Content of [XServerDrawerContent]'s BoxWithConstraints: provides a pane scale derived
 * from the available height through [LocalPaneScale] and renders the pane content.
 */
class XServerDrawerContentBoxLambda(
    private val openPane: DrawerPane?,
    private val state: XServerDrawerState,
    private val onOpenPaneChange: (DrawerPane?) -> Unit,
    private val menuNavRegion: Int,
    private val menuNavIndex: Int,
    private val menuActivateSignal: Int,
    private val onSetTabCount: (Int) -> Unit,
    private val onCursor: (Int, Int) -> Unit,
    private val controllerActive: Boolean,
    private val paneNav: PaneNavRegistry,
    private val listener: XServerDrawerActionListener,
    private val taskManagerState: TaskManagerPaneState,
    private val logsState: LogsPaneState,
    private val cardsRevealed: MutableState<Boolean>,
    private val onSetCardLayout: (Int, Int) -> Unit,
    private val onSetBottomCount: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        boxScope: BoxWithConstraintsScope,
    ) {
        // This runs on every composition of invoke, and BoxWithConstraints recomposes its content
        // when the constraints change, so a new available height gives a freshly computed scale.
        val ps = computePaneScale(boxScope.maxHeight)
        // Only composables inside this block see ps through LocalPaneScale; code outside it gets
        // the local's default or an outer provider.
        CompositionLocalProvider(LocalPaneScale provides ps) {
            // Two arguments are renamed on the way through: openPane becomes pane and paneNav
            // becomes registry. All other values pass unchanged under the same names.
            XServerDrawerMenuContent(
                pane = openPane,
                state = state,
                onOpenPaneChange = onOpenPaneChange,
                menuNavRegion = menuNavRegion,
                menuNavIndex = menuNavIndex,
                menuActivateSignal = menuActivateSignal,
                onSetTabCount = onSetTabCount,
                onCursor = onCursor,
                controllerActive = controllerActive,
                registry = paneNav,
                listener = listener,
                taskManagerState = taskManagerState,
                logsState = logsState,
                cardsRevealed = cardsRevealed,
                onSetCardLayout = onSetCardLayout,
                onSetBottomCount = onSetBottomCount,
            )
        }
    }
}
