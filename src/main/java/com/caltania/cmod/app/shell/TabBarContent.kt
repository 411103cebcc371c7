/*
 * Renders the rounded tab strip: a fixed-width box with shadow, clip and border wraps a centered,
 * snapping LazyRow that shows at most three 100dp slots. Each slot is drawn by UnifiedTabItem from
 * the shared selectedIdx and onSelect callback. Whenever selectedIdx changes, an effect passes it
 * and the row's list state to scrollToSelectedTab. The fling behavior uses the same list state.
 * When a controller is connected, L1 and R1 badges are overlaid at the two ends of the strip.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun TabBarContent(
    tabs: List<UnifiedActivity.TabDef>,
    selectedIdx: Int,
    isLibraryTab: Boolean,
    onSelect: (Int) -> Unit,
    isControllerConnected: Boolean,
) {
    val tabWidth = 100.dp
    val tabSideGutter = 12.dp
    val tabBarShape = RoundedCornerShape(18.dp)
    // The box is up to three tab widths plus a gutter on each side. With 5 tabs that is 3*100 +
    // 2*12 = 324dp; with 2 tabs it is 2*100 + 24 = 224dp.
    val totalWidth = tabWidth * minOf(3, tabs.size) + tabSideGutter * 2
    val visibleCount = minOf(3, tabs.size)

    val listState = rememberLazyListState()
    // This is built from the same listState the row scrolls with, so flings settle on item
    // boundaries.
    val snapFling = rememberSnapFlingBehavior(listState)

    // The effect is keyed on selectedIdx. It runs on first composition and restarts each time the
    // selection changes, cancelling a scroll that is still in progress.
    LaunchedEffect(selectedIdx) {
        scrollToSelectedTab(selectedIdx, listState)
    }

    Box(
        modifier = Modifier
            .width(totalWidth)
            .height(44.dp)
            .shadow(
                elevation = 8.dp,
                shape = tabBarShape,
                spotColor = Color.Black.copy(alpha = 0.5f),
            )
            .clip(tabBarShape)
            .background(CardDark)
            .border(1.dp, CardBorder, tabBarShape),
        contentAlignment = Alignment.TopStart,
    ) {
        LazyRow(
            state = listState,
            flingBehavior = snapFling,
            userScrollEnabled = tabs.size > visibleCount,
            modifier = Modifier
                .align(Alignment.Center)
                .width(tabWidth * visibleCount)
                .fillMaxHeight()
                .focusProperties {
                    // While the library tab is selected, the row cannot take focus.
                    canFocus = !isLibraryTab
                },
        ) {
            itemsIndexed(tabs) { idx, _ ->
                UnifiedTabItem(tabs, idx, selectedIdx, tabWidth, onSelect)
            }
        }

        // Each badge is aligned to one end of the box, in the gutter beside the centered row.
        if (isControllerConnected) {
            ControllerBadge("L1", Modifier.align(Alignment.CenterStart).padding(start = 4.dp), pill = true)
            ControllerBadge("R1", Modifier.align(Alignment.CenterEnd).padding(end = 4.dp), pill = true)
        }
    }
}
