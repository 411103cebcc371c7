/*
 * Builds the drawer sheet's content by reading the current drawer, task manager, logs, pane and
 * menu-navigation values from the state holder and handing them to XServerDrawerContent. The
 * holder's setters are wrapped in lambdas that are remembered per holder instance. Nothing is
 * composed until the composed flag is true.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Content of the drawer sheet; the drawer itself is only composed once [drawerContentComposed] is set. */
@Composable
internal fun ColumnScope.DrawerSheetContent(
    drawerContentComposed: Boolean,
    stateHolder: XServerDrawerStateHolder,
    listener: XServerDrawerActionListener,
    drawerEngaged: Boolean,
) {
    // When the flag is false this function emits nothing, so no drawer UI exists yet.
    if (drawerContentComposed) {
        val state = stateHolder.state
        val taskManagerState = stateHolder.taskManagerState
        val logsState = stateHolder.logsState
        val openPane = stateHolder.openPane
        // Keying remember on stateHolder keeps the same lambda across recompositions while the
        // holder is unchanged; a different holder gets fresh lambdas that call it instead.
        val onSetOpenPane =
            remember(stateHolder) {
                { pane: DrawerPane? -> stateHolder.setOpenPaneAndNotify(pane) }
            }
        val onClose =
            remember(stateHolder) {
                { stateHolder.closeDrawer() }
            }
        // Menu navigation is disabled exactly when drawerEngaged is true.
        val disableMenuNav = drawerEngaged
        val menuNavRegion = stateHolder.menuNavRegion
        val menuNavIndex = stateHolder.menuNavIndex
        val menuActivateSignal = stateHolder.menuActivateSignal
        // These callbacks let the content report its tab count, card grid and bottom-row count
        // back to the holder.
        val setMenuTabCount =
            remember(stateHolder) {
                { n: Int -> stateHolder.setMenuTabCount(n) }
            }
        val setMenuCardLayout =
            remember(stateHolder) {
                { c: Int, r: Int -> stateHolder.setMenuCardLayout(c, r) }
            }
        val setMenuBottomCount =
            remember(stateHolder) {
                { n: Int -> stateHolder.setMenuBottomCount(n) }
            }
        // The region and index are forwarded to the holder in the same order.
        val setMenuNav =
            remember(stateHolder) {
                { region: Int, idx: Int -> stateHolder.setMenuNav(region, idx) }
            }
        val paneNavSignal = stateHolder.paneNavSignal
        val paneNavDir = stateHolder.paneNavDir
        val controllerConnected = stateHolder.controllerConnected
        // Whatever closer the content supplies, including null, is passed straight to the holder.
        val setPaneOverlayCloser =
            remember(stateHolder) {
                { closer: (() -> Unit)? -> stateHolder.setPaneOverlayCloser(closer) }
            }
        // Every value read above is passed as it stood during this composition.
        XServerDrawerContent(
            state = state,
            taskManagerState = taskManagerState,
            logsState = logsState,
            openPane = openPane,
            onSetOpenPane = onSetOpenPane,
            listener = listener,
            onClose = onClose,
            disableMenuNav = disableMenuNav,
            menuNavRegion = menuNavRegion,
            menuNavIndex = menuNavIndex,
            menuActivateSignal = menuActivateSignal,
            onSetMenuTabCount = setMenuTabCount,
            onSetMenuCardLayout = setMenuCardLayout,
            onSetMenuBottomCount = setMenuBottomCount,
            onSetMenuNav = setMenuNav,
            paneNavSignal = paneNavSignal,
            paneNavDir = paneNavDir,
            controllerConnected = controllerConnected,
            onSetPaneOverlayCloser = setPaneOverlayCloser,
        )
    }
}
