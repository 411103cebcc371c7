/*
 * Lays out a list as a four-column lazy grid whose cell height is worked out from the viewport, so
 * two rows plus the gap between them fill it. The caller owns the grid state, the item keys and
 * each cell's content; this code only sizes and places cells and, optionally, scrolls to the
 * selected index. Nothing here draws the selection: itemContent gets just the item and its index.
 */
package com.caltania.cmod.shared.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A grid of [apps] four columns wide whose cells are sized so two rows fill the viewport. With
 * [autoScrollToSelected], the grid scrolls to [selectedIndex] whenever it changes.
 */
@Composable
fun <T> FourByTwoGridView(
    apps: List<T>,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    gridState: LazyGridState = rememberLazyGridState(),
    selectedIndex: Int = -1,
    autoScrollToSelected: Boolean = true,
    itemKey: ((T) -> Any)? = null,
    itemContent: @Composable (item: T, index: Int) -> Unit,
) {
    // One 12 dp gap serves both rows and columns, and the height formula below subtracts it once
    // because two rows have one gap between them.
    val spacing = 12.dp
    // Keyed on the index and the flag only, so a new apps list with the same index does not scroll
    // again; -1 or an index past the end is ignored.
    LaunchedEffect(selectedIndex, autoScrollToSelected) {
        if (autoScrollToSelected && selectedIndex in apps.indices) gridState.animateScrollToItem(selectedIndex)
    }
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val verticalPadding = contentPadding.calculateTopPadding() + contentPadding.calculateBottomPadding()
        // Example: maxHeight 500 dp with 20 dp top and bottom padding gives (500 − 40 − 12) / 2 =
        // 224 dp per cell; when padding and gap exceed the height, the result is clamped to 0.
        val cellHeight = ((maxHeight - verticalPadding - spacing) / 2).coerceAtLeast(0.dp)
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            state = gridState,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            modifier = Modifier.fillMaxSize(),
        ) {
            // A given itemKey is adapted to the grid's (index, item) key form and ignores the
            // index; with null, the grid keys items by position.
            itemsIndexed(apps, key = itemKey?.let { key -> { _: Int, item: T -> key(item) } }) { index, item ->
                Box(modifier = Modifier.fillMaxWidth().height(cellHeight)) { itemContent(item, index) }
            }
        }
    }
}
