/*
 * Reads the state, task manager state, logs state and open pane from the holder on each
 * composition. It wraps the pane-change and dismiss callbacks in remembered lambdas and hands
 * everything to XServerDrawerContent.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Root content of the XServer drawer compose view: feeds the state holder's state
 * into [XServerDrawerContent].
 */
class XServerDrawerMenuSetupLambda(
    private val sh: XServerDrawerStateHolder,
    private val listener: XServerDrawerActionListener,
    private val onDismiss: Runnable,
) {
    @Composable
    operator fun invoke() {
        val state = sh.state
        val taskState = sh.taskManagerState
        val logsState = sh.logsState
        val openPane = sh.openPane
        // Keyed on sh, this keeps one lambda instance across recompositions until the holder
        // changes, which avoids a new callback on every pass.
        val onOpenPaneChange =
            remember(sh) {
                { newPane: DrawerPane? ->
                    sh.setOpenPaneAndNotify(newPane)
                    // The explicit Unit fixes the lambda type as (DrawerPane?) -> Unit, whatever
                    // setOpenPaneAndNotify returns.
                    Unit
                }
            }
        val dismiss = onDismiss
        // Keyed on the Runnable, so a different Runnable produces a new lambda; otherwise the
        // remembered one is reused.
        val onDismissCb = remember(dismiss) { { dismiss.run() } }
        XServerDrawerContent(
            state = state,
            taskManagerState = taskState,
            logsState = logsState,
            openPane = openPane,
            onOpenPaneChange = onOpenPaneChange,
            listener = listener,
            onDismiss = onDismissCb,
        )
    }
}
