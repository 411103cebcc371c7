package com.caltania.cmod.runtime.display

import androidx.compose.foundation.ScrollState

private class InputControlsAnimateScroll(
    private val gcmEnabled: Boolean,
    private val scrollState: ScrollState
) {
    // Scrolls the pane to its end once GCM is enabled.
    suspend operator fun invoke() {
        if (gcmEnabled) {
            // The scroll is clamped to its maximum offset, so Int.MAX_VALUE lands exactly at the
            // end.
            scrollState.animateScrollTo(Int.MAX_VALUE)
        }
    }
}
