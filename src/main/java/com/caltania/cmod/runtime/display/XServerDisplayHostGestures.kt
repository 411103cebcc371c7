/*
 * Turns a horizontal swipe that starts near the left screen edge, or just right of an open drawer,
 * into direct control of the drawer offset, then animates the offset to fully open or closed on
 * release. It reads and writes two shared float states, drawer width and offset, and asks the
 * state holder whether the drawer is open both before the drag and after the settle. Callbacks
 * hear when a gesture is claimed, on each offset change, and once the settle ends. The dialog flag
 * and offset bounds are fixed at construction.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.animation.core.animate
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Edge-swipe and drawer-slide gesture routing for [XServerDisplayHost].
 *
 * Edge swipes that open or close the drawer are claimed manually here.
 * This class owns that pointer-event loop and the animated settle
 * afterwards; it has no Compose-state ownership.
 */
internal class XServerDisplayHostGestures(
    private val dialogVisible: Boolean,
    private val stateHolder: XServerDrawerStateHolder,
    private val callbacks: XServerDisplayHostCallbacks,
    private val viewConfiguration: ViewConfiguration,
    private val drawerClosedOffset: Float,
    private val drawerOpenOffset: Float,
    private val animationScope: CoroutineScope,
    private val drawerWidthPx: MutableFloatState,
    private val drawerOffsetPx: MutableFloatState,
) {
    /**
     * Reads pointer events from [scope] and — when a horizontal edge
     * swipe is detected — drives the drawer offset manually, settling
     * open or closed with an animation on release.
     */
    suspend fun handle(scope: PointerInputScope) {
        scope.awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // With no measured width the edge bands mean nothing, so the gesture is ignored; the
            // down is awaited even if already consumed, so children handling it don't hide it from
            // this loop.
            if (dialogVisible || drawerWidthPx.floatValue <= 0f) return@awaitEachGesture

            val edgeStart = 35.dp.toPx()
            val openDragStart = 32.dp.toPx()
            val startOffset =
                if (stateHolder.isDrawerOpen()) {
                    // When open, only a band just past the drawer's right edge starts a drag; e.g.
                    // width 300 px and 35 dp at density 2 (70 px) accept x from 300 to 370.
                    down.position.x >= drawerWidthPx.floatValue &&
                        down.position.x <= drawerWidthPx.floatValue + edgeStart
                } else {
                    down.position.x <= edgeStart
                }
            if (!startOffset) {
                // A press beyond that band while open closes the drawer, unless a controller is
                // connected.
                if (stateHolder.isDrawerOpen() &&
                    down.position.x > drawerWidthPx.floatValue &&
                    !callbacks.isControllerConnected()
                ) {
                    stateHolder.closeDrawer()
                }
                return@awaitEachGesture
            }

            var captured = false
            var verticalGesture = false
            var totalDx = 0f
            var totalDy = 0f
            // Taken again at claim time, so the drag is measured from the offset when the gesture
            // is claimed.
            var startOffsetPx = drawerOffsetPx.floatValue

            while (true) {
                val event = awaitPointerEvent()
                // If the tracked pointer drops out of the event, the loop ends as if it were
                // released.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (change.changedToUpIgnoreConsumed()) {
                    break
                }
                val drag = change.positionChange()
                totalDx += drag.x
                totalDy += drag.y

                if (!captured) {
                    // A mainly vertical move past touch slop, before any claim, abandons the
                    // gesture and leaves it to other handlers.
                    if (
                        abs(totalDy) > viewConfiguration.touchSlop &&
                        abs(totalDy) > abs(totalDx)
                    ) {
                        verticalGesture = true
                        break
                    }
                    val claimGesture =
                        if (stateHolder.isDrawerOpen()) {
                            totalDx < -viewConfiguration.touchSlop && abs(totalDx) > abs(totalDy)
                        } else {
                            // Opening asks for 32 dp of rightward travel at twice the vertical
                            // distance, while closing needs only leftward travel past touch slop.
                            totalDx > openDragStart && totalDx > abs(totalDy) * 2f
                        }
                    if (claimGesture) {
                        captured = true
                        startOffsetPx = drawerOffsetPx.floatValue
                        // Zeroed so the drawer does not jump by the distance already moved before
                        // the claim.
                        totalDx = 0f
                        callbacks.onDrawerGestureClaimed()
                    }
                }

                if (captured) {
                    // Consuming the change keeps the claimed drag from reaching the display
                    // beneath.
                    change.consume()
                    val nextOffset =
                        (startOffsetPx + totalDx).coerceIn(drawerClosedOffset, drawerOpenOffset)
                    drawerOffsetPx.floatValue = nextOffset
                    callbacks.onDrawerSlide()
                }
            }

            if (!captured || verticalGesture) {
                return@awaitEachGesture
            }

            // The closed offset maps to 0 and offset zero maps to 1; e.g. closed -300 and current
            // -150 give (-150 + 300) / 300 = 0.5.
            val openProgress =
                if (drawerClosedOffset < 0f) {
                    ((drawerOffsetPx.floatValue - drawerClosedOffset) / -drawerClosedOffset)
                        .coerceIn(0f, 1f)
                } else {
                    0f
                }
            val shouldOpen =
                if (stateHolder.isDrawerOpen()) {
                    // At 0.5 an open drawer closes and a closed one opens, so a partial drag flips
                    // the state.
                    openProgress > 0.65f
                } else {
                    openProgress >= 0.4f
                }
            val targetOffset = if (shouldOpen) drawerOpenOffset else drawerClosedOffset

            // The settle runs in its own scope so the next gesture can start; the holder changes
            // only after the animation ends.
            animationScope.launch {
                animate(
                    initialValue = drawerOffsetPx.floatValue,
                    targetValue = targetOffset,
                    initialVelocity = 0f,
                    animationSpec = DrawerSettleAnimationSpec,
                ) { value, _ ->
                    drawerOffsetPx.floatValue = value
                    callbacks.onDrawerSlide()
                }

                if (shouldOpen) {
                    if (!stateHolder.isDrawerOpen()) {
                        stateHolder.openDrawer()
                    }
                    callbacks.onDrawerOpened()
                } else {
                    if (stateHolder.isDrawerOpen()) {
                        stateHolder.closeDrawer()
                    }
                    callbacks.onDrawerClosed()
                }
            }
        }
    }
}
