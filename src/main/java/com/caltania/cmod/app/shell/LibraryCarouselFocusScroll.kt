/*
 * Scrolls the library grid to the focused index and then moves input focus there. This happens
 * only for the unfiltered four-column layout.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

internal suspend fun scrollToFocusedItem(
    searchQuery: String,
    layoutMode: com.caltania.cmod.app.shell.LibraryLayoutMode,
    focusRequesters: List<FocusRequester>,
    gridState: LazyGridState,
    focusIndex: State<Int>,
) {
    // A non-empty query or any other layout skips both the scroll and the focus request.
    if (searchQuery.isEmpty() && layoutMode == com.caltania.cmod.app.shell.LibraryLayoutMode.GRID_4 && focusRequesters.isNotEmpty()) {
        val size = focusRequesters.size
        if (focusIndex.value in 0..<size) {
            gridState.animateScrollToItem(focusIndex.value)
            // The request runs after the scroll animation finishes, and any exception it throws is
            // ignored.
            try { focusRequesters[focusIndex.value].requestFocus() } catch (_: Exception) {}
        }
    }
}
