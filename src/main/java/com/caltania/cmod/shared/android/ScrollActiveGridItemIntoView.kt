/*
 * Scrolls the lazy grid so the controller-selected item keeps a margin from both viewport edges.
 * It animates by the number of pixels the item plus margin overshoots.
 */
package com.caltania.cmod.shared.android

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.unit.dp

import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

internal suspend fun scrollActiveGridItemIntoView(
    contentRegistry: PaneNavRegistry,
    density: androidx.compose.ui.unit.Density,
    footerZone: androidx.compose.runtime.MutableState<Boolean>,
    gridViewportHeight: androidx.compose.runtime.MutableIntState,
    gridViewportTop: androidx.compose.runtime.MutableState<Float>,
    gridState: LazyGridState
) {
    if (footerZone.value) return
    // Does not scroll when navigation is not controller-driven or the user picked an item
    // manually.
    if (!contentRegistry.controllerActive || contentRegistry.manualSelection) return
    val bounds = contentRegistry.activeItemBounds() ?: return
    val itemTop = bounds.top
    val itemBottom = bounds.bottom
    val rowH = itemBottom - itemTop
    // Keep two rows plus 12dp of clearance around the active item, capped at 40% of the viewport.
    val margin = (2f * rowH + with(density) { 12.dp.toPx() })
        .coerceAtMost(gridViewportHeight.intValue * 0.4f)
    val vpTop = gridViewportTop.value
    val vpBot = vpTop + gridViewportHeight.intValue
    // Example: rowH 100px and density 2 give a margin of 224px, under the 400px cap for a 1000px
    // viewport at top 0. An item bottom of 900 gives 1124 > 1000, so delta is 124. The bottom
    // check runs first.
    val delta = when {
        itemBottom + margin > vpBot -> itemBottom + margin - vpBot
        itemTop - margin < vpTop -> itemTop - margin - vpTop
        else -> return
    }
    // A failed or interrupted scroll animation is caught here and never propagates to the caller.
    runCatching { gridState.animateScrollBy(delta) }
}
