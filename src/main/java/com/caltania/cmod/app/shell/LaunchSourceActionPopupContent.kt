/*
 * Wraps composable content in a translucent rounded panel with a thin light border and a drop
 * shadow, for display inside an animated popup.
 */
package com.caltania.cmod.app.shell

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class LaunchSourceActionPopupContent(
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The 0.78 alpha fill lets what lies behind show through, and the 16dp shadow, not tonal
        // elevation, sets the panel apart.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = LaunchBlack.copy(alpha = 0.78f),
            tonalElevation = 0.dp,
            shadowElevation = 16.dp,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.22f)),
            content = content,
        )
    }
}
