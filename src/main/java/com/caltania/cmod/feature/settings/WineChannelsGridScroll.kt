package com.caltania.cmod.feature.settings

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState

/**
 * Animates the grid by `step` pixels. A negative step scrolls back toward the start.
 */
private suspend fun scrollWineChannelsGridBy(
    gridState: LazyGridState,
    step: Float,
) {
    // Failures of the scroll animation are ignored.
    runCatching { gridState.animateScrollBy(step) }
}
