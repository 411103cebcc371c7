/*
 * Shows items as a horizontal, snapping row of equal cards and enlarges, raises and brightens
 * whichever card sits nearest the viewport center. Card size comes from the available width. Two
 * effects share lastReportedIndex. One scrolls to the caller's selectedIndex and records it. The
 * other watches layout and calls onCenteredIndexChanged only when the centered index differs from
 * the recorded one. Each card's look comes from its distance to the center, animated into scale,
 * rise and alpha.
 */
package com.caltania.cmod.shared.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlin.math.abs

@Composable
fun <T> CarouselView(
    items: List<T>,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    selectedIndex: Int = 0,
    onCenteredIndexChanged: (Int) -> Unit = {},
    itemContent: @Composable (T, index: Int, isSelected: Boolean, width: Dp, height: Dp) -> Unit,
) {
    // Not keyed, so it keeps only the first selectedIndex. After that, only the two effects below
    // update it.
    val lastReportedIndex = remember { mutableIntStateOf(selectedIndex) }
    val density = LocalDensity.current

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val cardSpacing = 14.dp
        // Added to the bottom content padding so the cards clear the navigation bar inset.
        val navigationBarBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        val screenWidth = maxWidth

        // For example, a 400dp width gives 88dp cards that are 105.6dp tall, with (400 − 88) / 2 =
        // 156dp of padding on each side.
        val baseCardWidth = screenWidth * 0.22f
        val cardHeight = baseCardWidth * 1.2f
        // Centers the first and last card in the viewport
        val sidePadding = ((screenWidth - baseCardWidth) / 2).coerceAtLeast(0.dp)

        val snapBehavior = rememberSnapFlingBehavior(lazyListState = listState)
        // Pixel width that serves as the divisor for each card's distance fraction. A non-positive
        // value is treated as "far away".
        val cardWidthPx = with(density) { baseCardWidth.toPx() }

        // Runs on first composition and again whenever selectedIndex changes. An out-of-range
        // index, including any index when items is empty, is ignored.
        LaunchedEffect(selectedIndex) {
            if (selectedIndex in items.indices) {
                lastReportedIndex.intValue = selectedIndex
                listState.animateScrollToItem(selectedIndex)
            }
        }

        // Reports the item closest to the viewport center whenever it changes
        LaunchedEffect(listState, items.size) {
            // The effect restarts when the list state or the item count changes. The flow
            // recomputes on each layout change, and distinctUntilChanged passes on only a new
            // index.
            snapshotFlow {
                val layoutInfo = listState.layoutInfo
                // Uses integer division of pixel offsets, so the center may sit half a pixel left.
                val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
                // Yields null when nothing is visible, for example with an empty list.
                // filterNotNull then drops that value.
                layoutInfo.visibleItemsInfo.minByOrNull { info ->
                    abs(info.offset + info.size / 2 - viewportCenter)
                }?.index
            }
                .filterNotNull()
                .distinctUntilChanged()
                .collect { centeredIndex ->
                    if (centeredIndex in items.indices && centeredIndex != lastReportedIndex.intValue) {
                        lastReportedIndex.intValue = centeredIndex
                        onCenteredIndexChanged(centeredIndex)
                    }
                }
        }

        LazyRow(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                start = sidePadding,
                end = sidePadding,
                top = 24.dp,
                bottom = 24.dp + navigationBarBottomPadding,
            ),
            horizontalArrangement = Arrangement.spacedBy(cardSpacing),
            flingBehavior = snapBehavior,
        ) {
            itemsIndexed(items) { index, item ->
                // 0 when the card sits at the viewport center, 1 when it is a card width or more away
                val distanceFraction by remember(listState, index, cardWidthPx) {
                    derivedStateOf {
                        val layoutInfo = listState.layoutInfo
                        val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
                        // Off-screen cards, or any card when the width is zero, get the farthest
                        // look.
                        if (itemInfo == null || cardWidthPx <= 0f) {
                            1f
                        } else {
                            // For example, a viewport center of 200px, an item center of 244px and
                            // a card width of 88px give 44 / 88 = 0.5.
                            val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
                            val itemCenter = itemInfo.offset + itemInfo.size / 2f
                            (abs(itemCenter - viewportCenter) / cardWidthPx).coerceIn(0f, 1f)
                        }
                    }
                }
                // A fraction of 0 gives scale 1.1, 0.5 gives 1.05, and 1 gives 1.0. Alpha below
                // goes from 1.0 at the center to 0.6 at a full card width away.
                val scale by animateFloatAsState(targetValue = 1f + 0.1f * (1f - distanceFraction), label = "scale")
                val rise by animateFloatAsState(
                    targetValue = with(density) { (12.dp * (1f - distanceFraction)).toPx() },
                    label = "rise",
                )
                val itemAlpha by animateFloatAsState(targetValue = 1f - 0.4f * distanceFraction, label = "itemAlpha")

                Box(
                    modifier = Modifier.graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        // The value is negated so a centered card moves up by as much as 12dp.
                        translationY = -rise
                        alpha = itemAlpha
                    }
                ) {
                    // isSelected follows the caller's selectedIndex, not the centered card. Scale,
                    // rise and alpha track the scroll position instead.
                    itemContent(item, index, index == selectedIndex, baseCardWidth, cardHeight)
                }
            }
        }
    }
}
