/*
 * Draws the X server display frame and stacks two layers over it inside a BoxWithConstraints: a
 * performance HUD and a side drawer sheet. The frame comes first with left-to-right layout forced.
 * The HUD is drawn at zIndex 1 and only while PerformanceHudState.visible is true. The drawer is
 * drawn at zIndex 2 and writes its measured pixel width into drawerWidthPx. It is shifted sideways
 * by drawerOffsetPx, so the caller that shares these states can slide it by changing the offset.
 */
package com.caltania.cmod.runtime.display

import android.content.res.Configuration
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt

/**
 * Inputs for one composition of the host box; drawerWidthPx is written here and drawerOffsetPx is
 * only read here, both shared with the caller.
 */
internal class XServerDisplayHostBoxContent(
    private val displayFrame: FrameLayout,
    private val drawerWidthPx: MutableFloatState,
    private val drawerOffsetPx: MutableFloatState,
    private val drawerContentComposed: Boolean,
    private val stateHolder: XServerDrawerStateHolder,
    private val listener: XServerDrawerActionListener,
    private val drawerEngaged: Boolean,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        val drawerTopInset = DrawerVerticalPadding
        val rawDrawerHeight = maxHeight - 2 * DrawerVerticalPadding
        // Since drawerTopInset equals DrawerVerticalPadding, this equals rawDrawerHeight, so the
        // ratio below is 1 whenever rawDrawerHeight is positive.
        val drawerHeightAvailable = maxHeight - drawerTopInset - DrawerVerticalPadding
        val heightScaleFactor =
            if (rawDrawerHeight > 0.dp) {
                (drawerHeightAvailable / rawDrawerHeight).coerceIn(0.6f, 1.0f)
            } else {
                // When maxHeight is at most twice DrawerVerticalPadding, the divisor is zero or
                // negative, so the factor falls back to 1.
                1.0f
            }
        val evenScaleFactor = heightScaleFactor
        // The factor is clamped to 0.6..1.0, so the drawer width stays between 60% and 100% of
        // DrawerWidth.
        val safeDrawerWidth = DrawerWidth * evenScaleFactor

        // Keep the display frame laid out left-to-right.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            XServerDisplayFrameContent(displayFrame = displayFrame).Content()
        }

        // Collected as Compose state, so a change to the flag adds or removes the HUD on the next
        // recomposition.
        val perfHudVisible by PerformanceHudState.visible.collectAsState()
        if (perfHudVisible) {
            val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
            // zIndex 1 keeps the HUD above the display frame and below the drawer, and keying
            // pointerInput on Unit keeps the PointerAwaitHandler block from restarting on
            // recomposition.
            val hudModifier =
                Modifier
                    .zIndex(1f)
                    .then(
                        if (isLandscape) {
                            // Landscape: the HUD fills the left half at full height.
                            Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(0.5f)
                                .align(Alignment.CenterStart)
                        } else {
                            // Portrait: the HUD fills the top half at full width.
                            Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(0.5f)
                                .align(Alignment.TopCenter)
                        },
                    ).pointerInput(Unit) { with(PointerAwaitHandler) { invoke() } }
            Box(modifier = hudModifier) {
                PerformanceHudOverlay()
            }
        }

        // Zero window insets mean the sheet adds no system-bar padding of its own. Padding is
        // applied before width, so onSizeChanged reports only safeDrawerWidth in pixels. Offset
        // comes last and is read at placement, so moving the drawer does not change the reported
        // width.
        ModalDrawerSheet(
            drawerShape = RoundedCornerShape(20.dp),
            drawerContainerColor = paneSurfaceColor,
            drawerContentColor = Color.Unspecified,
            drawerTonalElevation = 0.dp,
            windowInsets = WindowInsets(0, 0, 0, 0),
            modifier =
                Modifier
                    .zIndex(2f)
                    .padding(
                        start = DrawerStartPadding,
                        top = drawerTopInset,
                        end = 0.dp,
                        bottom = DrawerVerticalPadding,
                    ).fillMaxHeight()
                    .width(safeDrawerWidth)
                    .onSizeChanged { drawerWidthPx.floatValue = it.width.toFloat() }
                    .offset { IntOffset(x = drawerOffsetPx.floatValue.roundToInt(), y = 0) },
        ) {
            DrawerSheetContent(
                drawerContentComposed = drawerContentComposed,
                stateHolder = stateHolder,
                listener = listener,
                drawerEngaged = drawerEngaged,
            )
        }
    }
}
