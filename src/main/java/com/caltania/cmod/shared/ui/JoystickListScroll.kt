package com.caltania.cmod.shared.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos

/**
 * Scrolls [listState] every frame by the right stick's deflection ([rightStickScrollState], -1 up
 * to 1 down) while [enabled]: the deflection times [speedMultiplier], capped at full, gives that
 * share of [maxStepPx] per frame. A null state scrolls nothing.
 */
@Composable
fun JoystickListScroll(
    listState: LazyListState,
    rightStickScrollState: FloatState?,
    speedMultiplier: Float,
    maxStepPx: Float,
    enabled: Boolean,
) {
    LaunchedEffect(listState, rightStickScrollState, enabled, speedMultiplier, maxStepPx) {
        if (!enabled || rightStickScrollState == null) return@LaunchedEffect
        while (true) {
            withFrameNanos { }
            val deflection = rightStickScrollState.floatValue
            if (deflection != 0f) {
                listState.scrollBy((deflection * speedMultiplier).coerceIn(-1f, 1f) * maxStepPx)
            }
        }
    }
}
