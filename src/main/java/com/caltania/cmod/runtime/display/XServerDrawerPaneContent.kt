/*
 * Chooses which drawer body to show from the nullable pane value: null shows the action-card grid,
 * and each DrawerPane constant maps to its own pane composable. Every branch gets the shared
 * listener. Six panes and the grid get the drawer state, while task manager and logs get their own
 * pane state objects. Only the card grid receives the navigation region, index and activate signal
 * and the layout and cursor callbacks. Pane changes go back out through onOpenPaneChange, either
 * to open a pane from a card or to close one with back.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Pane-slot dispatch. Only one of the eight panes (or the action-card grid)
 * mounts at a time.
 *
 * Pane references are [DrawerPane] enum values. Dispatch is exhaustive over
 * the enum.
 */
internal class XServerDrawerPaneContent(
    private val pane: DrawerPane?,
    private val state: XServerDrawerState,
    private val listener: XServerDrawerActionListener,
    private val onOpenPaneChange: (DrawerPane?) -> Unit,
    private val taskManagerState: TaskManagerPaneState,
    private val logsState: LogsPaneState,
    private val cardsRevealed: MutableState<Boolean>,
    private val menuNavRegion: Int,
    private val menuNavIndex: Int,
    private val menuActivateSignal: Int,
    private val onSetCardLayout: (Int, Int) -> Unit,
    private val onCursor: (Int, Int) -> Unit,
    private val controllerActive: Boolean,
) {
    @Composable
    fun Content() {
        when (pane) {
            // Reading cardsRevealed.value here subscribes this content to that state, so changing
            // it recomposes and hands the grid the new staggerReveal flag. The three card
            // callbacks open only TASK_MANAGER, LOGS and TOUCH. Each is remembered with
            // onOpenPaneChange as its key, so the same lambda is reused until the callback itself
            // changes.
            null -> {
                // No pane open: show the action-card grid.
                ActionCardGrid(
                    state = state,
                    listener = listener,
                    staggerReveal = cardsRevealed.value,
                    onTaskManagerClick = remember(onOpenPaneChange) { { onOpenPaneChange(DrawerPane.TASK_MANAGER) } },
                    onLogsClick = remember(onOpenPaneChange) { { onOpenPaneChange(DrawerPane.LOGS) } },
                    onTouchClick = remember(onOpenPaneChange) { { onOpenPaneChange(DrawerPane.TOUCH) } },
                    menuNavRegion = menuNavRegion,
                    menuNavIndex = menuNavIndex,
                    menuActivateSignal = menuActivateSignal,
                    onSetCardLayout = onSetCardLayout,
                    onCursor = onCursor,
                    focusRequestKey = controllerActive,
                )
            }
            DrawerPane.INPUT_CONTROLS -> InputControlsPaneContent(
                state = state,
                listener = listener,
            )
            DrawerPane.HUD -> HUDPaneContent(
                state = state,
                listener = listener,
            )
            DrawerPane.GYROSCOPE -> GyroscopePaneContent(
                state = state,
                listener = listener,
            )
            // TOUCH, TASK_MANAGER and LOGS are the only panes given an onBack. It sends null,
            // which leads back to the null branch and shows the card grid again.
            DrawerPane.TOUCH -> TouchPaneContent(
                state = state,
                listener = listener,
                onBack = remember(onOpenPaneChange) { { onOpenPaneChange(null) } },
            )
            DrawerPane.SCREEN_EFFECTS -> ScreenEffectsPaneContent(
                state = state,
                listener = listener,
            )
            DrawerPane.OUTPUT -> OutputPaneContent(
                state = state,
                listener = listener,
            )
            // Task manager and logs read state objects passed into this class rather than the
            // shared drawer state.
            DrawerPane.TASK_MANAGER -> TaskManagerPaneContent(
                state = taskManagerState,
                listener = listener,
                onBack = remember(onOpenPaneChange) { { onOpenPaneChange(null) } },
            )
            DrawerPane.LOGS -> LogsPaneContent(
                state = logsState,
                listener = listener,
                onBack = remember(onOpenPaneChange) { { onOpenPaneChange(null) } },
            )
        }
    }
}
