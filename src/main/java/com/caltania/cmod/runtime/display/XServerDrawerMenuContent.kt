/*
 * Lays out the drawer as a full-size column of three stacked regions: a top rail, a body that
 * fills the leftover height, and a bottom panel. A null pane means the main menu, where all three
 * regions show. Task Manager and Logs hide the rail, and any open pane hides the bottom panel. The
 * caller owns which pane is open and changes it through onOpenPaneChange. The same controller
 * navigation values (region, index, activate signal) and the onCursor callback go to every region,
 * so each one can track and report the cursor.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Keeps no state of its own and recomposes from its parameters alone. The tab, card-layout and
 * bottom-item counts come back to the caller through the onSet callbacks, which the rail, body and
 * panel call as they compose.
 */
@Composable
/** Renders the drawer rail, pane body, and bottom panel for the current navigation pane. */
fun XServerDrawerMenuContent(
    pane: DrawerPane?,
    state: XServerDrawerState,
    onOpenPaneChange: (DrawerPane?) -> Unit,
    menuNavRegion: Int,
    menuNavIndex: Int,
    menuActivateSignal: Int,
    onSetTabCount: (Int) -> Unit,
    onCursor: (Int, Int) -> Unit,
    controllerActive: Boolean,
    registry: PaneNavRegistry,
    taskManagerState: TaskManagerPaneState,
    logsState: LogsPaneState,
    listener: XServerDrawerActionListener,
    onSetCardLayout: (cols: Int, count: Int) -> Unit,
    onSetBottomCount: (Int) -> Unit,
    cardsRevealed: MutableState<Boolean>,
) {
    // The order of the children sets the order on screen from top to bottom. The rail and the
    // panel take their own heights, and the body's weight gives it whatever height is left.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This is true for the main menu (null) and for every pane except TASK_MANAGER and LOGS.
        // For example, pane = LOGS makes it false, so the rail collapses and Logs gets the full
        // height.
        val railVisible = pane != DrawerPane.TASK_MANAGER && pane != DrawerPane.LOGS
        // The rail expands/collapses vertically so it stays attached to the top edge
        // while the body animates.
        AnimatedVisibility(
            visible = railVisible,
            enter = expandVertically(
                animationSpec = tween(220, easing = androidx.compose.animation.core.FastOutSlowInEasing)
            ) + fadeIn(animationSpec = tween(180, easing = androidx.compose.animation.core.FastOutSlowInEasing)),
            exit = shrinkVertically(
                animationSpec = tween(220, easing = androidx.compose.animation.core.FastOutSlowInEasing)
            ) + fadeOut(animationSpec = tween(140, easing = androidx.compose.animation.core.FastOutSlowInEasing)),
        ) {
            // `with` makes the freshly built XServerDrawerAnimatedContent the receiver, so
            // Content() runs on it. A new instance is built each time this scope recomposes, and
            // it always gets the current pane and navigation values.
            with(XServerDrawerAnimatedContent(
                state = state,
                openPane = pane,
                onOpenPaneChange = onOpenPaneChange,
                menuNavRegion = menuNavRegion,
                menuNavIndex = menuNavIndex,
                menuActivateSignal = menuActivateSignal,
                onSetTabCount = onSetTabCount,
                onCursor = onCursor,
                controllerActive = controllerActive,
            )) { Content() }
        }
        // weight(1f) works here only because the Box sits in the Column's scope. While the rail
        // and panel grow or shrink, the body's height changes every frame to fill the gap they
        // leave.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The transition is keyed on pane. During a change, both the outgoing and incoming
            // panes are composed at once, each with its own targetPane, and both receive the same
            // navigation props and callbacks.
            AnimatedContent(
                targetState = pane,
                transitionSpec = {
                    // Task Manager and Logs slide up into place while fading in.
                    // Closing back to the menu stays instant; other panes cross-fade.
                    val enteringUtility = targetState == DrawerPane.TASK_MANAGER ||
                        targetState == DrawerPane.LOGS
                    when {
                        // This case is checked first, so entering Task Manager or Logs from any
                        // state uses the slide. It starts a third of the content's height down: a
                        // 900 px body starts 300 px below its final place. The slide runs 320 ms
                        // and the fade-in 220 ms, while the old content fades out in 120 ms. clip
                        // = false lets the sliding content draw outside the animating bounds.
                        enteringUtility -> ((
                            slideInVertically(
                                animationSpec = tween(
                                    320,
                                    easing = androidx.compose.animation.core.FastOutSlowInEasing,
                                ),
                                initialOffsetY = { it / 3 },
                            ) + fadeIn(
                                animationSpec = tween(
                                    220,
                                    easing = androidx.compose.animation.core.FastOutSlowInEasing,
                                ),
                            )
                        ) togetherWith fadeOut(
                            animationSpec = tween(
                                120,
                                easing = androidx.compose.animation.core.FastOutSlowInEasing,
                            )
                        )).using(SizeTransform(clip = false))
                        // Returning to the main menu swaps the body at once. At the same moment,
                        // the rail and bottom panel around it run their own expand animations.
                        targetState == null -> EnterTransition.None togetherWith
                            ExitTransition.None
                        else -> fadeIn(
                            animationSpec = tween(
                                220,
                                easing = androidx.compose.animation.core.FastOutSlowInEasing,
                            )
                        ) togetherWith fadeOut(
                            animationSpec = tween(
                                220,
                                easing = androidx.compose.animation.core.FastOutSlowInEasing,
                            )
                        )
                    }
                },
                label = "drawerBody",
            ) { targetPane ->
                XServerDrawerPaneContent(
                    pane = targetPane,
                    state = state,
                    listener = listener,
                    onOpenPaneChange = onOpenPaneChange,
                    taskManagerState = taskManagerState,
                    logsState = logsState,
                    cardsRevealed = cardsRevealed,
                    menuNavRegion = menuNavRegion,
                    menuActivateSignal = menuActivateSignal,
                    menuNavIndex = menuNavIndex,
                    onSetCardLayout = onSetCardLayout,
                    onCursor = onCursor,
                    controllerActive = controllerActive,
                ).Content()
            }
        }
        // The bottom panel is only shown on the main menu, so open panes reach
        // the bottom edge.
        AnimatedVisibility(
            visible = pane == null,
            enter = expandVertically(
                animationSpec = tween(220, easing = androidx.compose.animation.core.FastOutSlowInEasing)
            ) + fadeIn(animationSpec = tween(180, easing = androidx.compose.animation.core.FastOutSlowInEasing)),
            exit = shrinkVertically(
                animationSpec = tween(220, easing = androidx.compose.animation.core.FastOutSlowInEasing)
            ) + fadeOut(animationSpec = tween(140, easing = androidx.compose.animation.core.FastOutSlowInEasing)),
        ) {
            // Reports its item count through onSetBottomCount. It is composed only while the menu
            // is showing, apart from its exit animation.
            drawerPanelContent(
                state = state,
                listener = listener,
                menuNavRegion = menuNavRegion,
                menuActivateSignal = menuActivateSignal,
                menuNavIndex = menuNavIndex,
                onSetBottomCount = onSetBottomCount,
                onCursor = onCursor,
                controllerActive = controllerActive,
            )
        }
    }
}
