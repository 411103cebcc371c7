/*
 * Draws the filled part of a download progress bar, sized from the width available to it. The
 * progress value sets what fraction of the bar is filled, and nothing is drawn at zero or below.
 * When the active gradient is on, the fill either goes to AnimatedDownloadProgressFill along with
 * the measured width or gets a fixed repeating gradient. Otherwise it is a flat fill color.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.platform.LocalDensity

@Composable
fun UnifiedActivity.DownloadChasingProgressBarContent(
    clampedProgress: Float,
    shouldUseActiveGradient: Boolean,
    shouldAnimate: Boolean,
    fillColor: Color,
) {
    BoxWithConstraints(modifier = Modifier) {
        // This is the measured width in pixels, floored at 1 so the gradient end stays past its
        // start even when the layout reports zero width.
        val widthPx = with(LocalDensity.current) { maxWidth.toPx() }.coerceAtLeast(1f)
        if (clampedProgress > 0f) {
            // For example, progress 0.25 on a 400px bar gives a 100px fill that starts at the left
            // edge.
            val fillModifier =
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fraction = clampedProgress)
                    .clip(RectangleShape)

            if (shouldUseActiveGradient) {
                if (shouldAnimate) {
                    AnimatedDownloadProgressFill(fillModifier, widthPx)
                } else {
                    // On a 400px bar the gradient runs from 0 to 800px, so a 100px fill shows the
                    // first eighth of the color stops, and the pattern keeps its scale as progress
                    // grows.
                    val gradientColors = DownloadChaseGradientStops
                    // Static gradient spanning twice the bar width, repeated across the fill
                    Box(
                        modifier =
                            fillModifier.background(
                                brush =
                                    Brush.horizontalGradient(
                                        colorStops = *gradientColors,
                                        startX = 0f,
                                        endX = widthPx * 2f,
                                        tileMode = TileMode.Repeated,
                                    ),
                            ),
                    )
                }
            } else {
                Box(modifier = fillModifier.background(fillColor))
            }
        }
    }
}
