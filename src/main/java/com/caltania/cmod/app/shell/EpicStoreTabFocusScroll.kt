/*
 * Scrolls an Epic store grid to the stored focus index and then focuses that item, but only when
 * no search is active and the index is valid.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

internal suspend fun scrollToFocusedEpicStoreItem(
    searchQuery: String,
    focusRequesters: List<FocusRequester>,
    gridState: LazyGridState,
    focusIndex: State<Int>,
) {
    if (searchQuery.isEmpty() &&
        focusRequesters.isNotEmpty() &&
        focusIndex.value in focusRequesters.indices
    ) {
        gridState.animateScrollToItem(focusIndex.value)
        // Any exception from requestFocus is ignored, so a failed focus still leaves the scroll in
        // place.
        try {
            focusRequesters[focusIndex.value].requestFocus()
        } catch (_: Exception) {
        }
    }
}
