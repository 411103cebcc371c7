/*
 * Composes the session screen: the X display frame, a drawer that slides over it, and a HUD row
 * built from an Android view. The drawer's position lives in two float states, its measured width
 * and its horizontal offset. The host, the gesture handler and the box content all read and write
 * these same two states. Caller callbacks are wrapped so that the host also tracks whether a
 * gesture holds the drawer and whether its content has been composed. Opening or closing through
 * the state holder animates the same offset that swipes move.
 */
package com.caltania.cmod.runtime.display

import android.app.ActivityManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.compose.animation.core.animate
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.viewinterop.AndroidView
import com.caltania.cmod.databinding.FrameRatingBinding

/**
 * The session screen: the X display frame, the performance HUD over it, and the drawer that an
 * edge swipe (see [XServerDisplayHostGestures]) or [XServerDrawerStateHolder.openDrawer] slides in.
 */
@Composable
fun XServerDisplayHost(
    displayFrame: FrameLayout,
    stateHolder: XServerDrawerStateHolder,
    listener: XServerDrawerActionListener,
    callbacks: XServerDisplayHostCallbacks,
    dialogVisible: Boolean = false,
) {
    val viewConfiguration = LocalViewConfiguration.current
    // The closed position has to hide this start padding as well as the drawer's width, so the
    // padding is converted to pixels here.
    val startPaddingPx = with(LocalDensity.current) { DrawerStartPadding.toPx() }
    val drawerWidthPx = remember { mutableFloatStateOf(0f) }
    // Far off screen until the drawer's width is known.
    val drawerOffsetPx = remember { mutableFloatStateOf(-100_000f) }
    // For example, a 300px drawer with 16px of padding closes at -316. Before the width is
    // measured it is only minus the padding.
    val closedOffset = -(drawerWidthPx.floatValue + startPaddingPx)
    val openOffset = 0f
    var drawerEngaged by remember { mutableStateOf(false) }
    var contentComposed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Delegation passes every callback through unchanged, and these three overrides also update
    // the host's flags. contentComposed becomes true on the first claimed gesture, so the drawer
    // content is composed before it is dragged into view. Nothing in this function sets it back to
    // false.
    val hostCallbacks =
        remember(callbacks) {
            object : XServerDisplayHostCallbacks by callbacks {
                override fun onDrawerGestureClaimed() {
                    drawerEngaged = true
                    contentComposed = true
                    callbacks.onDrawerGestureClaimed()
                }

                override fun onDrawerOpened() {
                    drawerEngaged = false
                    callbacks.onDrawerOpened()
                }

                override fun onDrawerClosed() {
                    drawerEngaged = false
                    callbacks.onDrawerClosed()
                }
            }
        }
    // closedOffset changes once the drawer width is measured, so the gesture handler is rebuilt
    // then. Because pointerInput below is keyed on this object, the pointer handler also restarts
    // with the new bounds.
    val gestures =
        remember(dialogVisible, closedOffset, hostCallbacks) {
            XServerDisplayHostGestures(
                dialogVisible, stateHolder, hostCallbacks, viewConfiguration, closedOffset, openOffset, scope,
                drawerWidthPx, drawerOffsetPx,
            )
        }
    // Opening or closing through the state holder (a controller, a menu action) slides the drawer
    // the same way a released swipe settles it.
    val open = stateHolder.isDrawerOpen()
    // Keyed on closedOffset as well as open, so an open requested before the width is known still
    // animates once measurement arrives.
    LaunchedEffect(open, closedOffset) {
        if (open) contentComposed = true
        // Until the width is measured there is no valid closed position, so the offset stays far
        // off screen and nothing animates.
        if (drawerWidthPx.floatValue <= 0f) return@LaunchedEffect
        val target = if (open) openOffset else closedOffset
        // Clamping the -100000 starting value to closedOffset makes the first open slide in from
        // just off screen.
        if (drawerOffsetPx.floatValue < closedOffset) drawerOffsetPx.floatValue = closedOffset
        // If a key changes mid-animation, this run is cancelled and the next one starts from
        // wherever the offset stopped.
        if (drawerOffsetPx.floatValue != target) {
            animate(drawerOffsetPx.floatValue, target, animationSpec = DrawerSettleAnimationSpec) { value, _ ->
                drawerOffsetPx.floatValue = value
            }
        }
    }
    DisposableEffect(stateHolder) { XServerDrawerPaneVisibilityEffect(stateHolder) }
    BoxWithConstraints(Modifier.fillMaxSize().pointerInput(gestures) { gestures.handle(this) }) {
        with(
            XServerDisplayHostBoxContent(
                displayFrame, drawerWidthPx, drawerOffsetPx, contentComposed, stateHolder, listener, drawerEngaged,
            ),
        ) { Content() }
    }
}

/** The performance HUD: the frame-rating row, showing the elements the HUD settings enable. */
@Composable
fun PerformanceHudOverlay() {
    AndroidView(
        factory = { context ->
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            val binding = FrameRatingBinding.inflate(LayoutInflater.from(context), row)
            val memory = ActivityManager.MemoryInfo()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
            if (memory.totalMem > 0) {
                // For example, 8192 MB total and 3072 MB available gives 5120 MB used. The factory
                // runs once, so this is a snapshot taken at creation and is not updated later.
                val usedMb = (memory.totalMem - memory.availMem) / (1024 * 1024)
                binding.TVRam.text = context.getString(com.caltania.cmod.R.string.session_display_ram_usage_format, usedMb, memory.totalMem / (1024 * 1024))
            }
            binding.TVCpu.text = Runtime.getRuntime().availableProcessors().toString()
            // Elements with nothing measured stay hidden with their separators.
            listOf(binding.TVFpsBig, binding.TVFrametime, binding.TVCpuTemp, binding.TVGpuLoad, binding.TVTemp, binding.TVBat, binding.TVRenderer)
                .forEach { it.visibility = View.GONE }
            listOf(binding.Sep0, binding.Sep1, binding.Sep3, binding.Sep4, binding.Sep5, binding.Sep6).forEach { it.visibility = View.GONE }
            row
        },
        modifier = Modifier,
    )
}
