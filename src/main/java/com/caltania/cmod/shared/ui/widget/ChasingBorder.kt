/*
 * While active, draws the element's content and then strokes a rounded border over it with a sweep
 * gradient. An infinite transition turns that gradient from 0 to 360 degrees once every
 * durationMillis, and each frame builds a brush whose shader is rotated by the current angle about
 * the element's centre.
 */
package com.caltania.cmod.shared.ui.widget

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.SweepGradientShader
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import com.caltania.cmod.shared.theme.winNativeAccent

/**
 * While [active], outlines the element with a [strokeWidth] rounded border ([cornerRadius]) along
 * which a bright segment runs once round every [durationMillis]. Inactive, it draws nothing.
 */
fun Modifier.chasingBorder(
    active: Boolean,
    cornerRadius: Dp,
    strokeWidth: Dp,
    durationMillis: Int,
): Modifier = composed {
    // When inactive, no transition is started, so nothing animates.
    if (!active) return@composed this
    // Linear easing keeps the speed steady: with durationMillis 2000 the bright arc moves 180
    // degrees a second, then wraps from 360 to 0, which looks the same.
    val turn by rememberInfiniteTransition(label = "chasingBorder").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(durationMillis, easing = LinearEasing)),
        label = "chasingBorderTurn",
    )
    drawWithContent {
        // Content is drawn first so the border lies on top of it.
        drawContent()
        val stroke = strokeWidth.toPx()
        val center = Offset(size.width / 2, size.height / 2)
        // A sweep gradient turned about the centre: a faint ring with one bright arc.
        val brush = object : ShaderBrush() {
            override fun createShader(size: Size): Shader =
                SweepGradientShader(center, listOf(faint, faint, winNativeAccent, Color.White, faint)).apply {
                    // The five colours are spaced evenly round the circle: faint at 0 and at a
                    // quarter, accent at half, white at three quarters, and faint again at the
                    // end. This rotation carries that bright stretch round.
                    setLocalMatrix(android.graphics.Matrix().apply { setRotate(turn, center.x, center.y) })
                }
        }
        // The rect is inset by half the stroke because a stroke is centred on its path. A 4 px
        // stroke on a 100 by 50 element gives a rect at (2, 2) of 96 by 46, which keeps the border
        // inside the bounds.
        drawRoundRect(
            brush = brush,
            topLeft = Offset(stroke / 2, stroke / 2),
            size = Size(size.width - stroke, size.height - stroke),
            cornerRadius = CornerRadius(cornerRadius.toPx()),
            style = Stroke(stroke),
        )
    }
}

private val faint = winNativeAccent.copy(alpha = 0.25f)
