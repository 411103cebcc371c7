/*
 * While the list region is active, scrolls the list to the selected index, swallowing any failure
 * the scroll throws.
 */
package com.caltania.cmod.feature.setup

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

internal suspend fun scrollToSelectedOnRegion(
    region: MutableIntState,
    listState: LazyListState,
    navIdx: MutableIntState,
) {
    if (region.intValue == PAGE_ADVANCED_COMPONENTS_REGION_LIST) {
        runCatching { scrollToSelected(listState, navIdx.intValue) }
    }
}
