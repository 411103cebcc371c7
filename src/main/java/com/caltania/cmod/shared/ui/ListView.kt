package com.caltania.cmod.shared.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * A vertical list of [apps]. The item at [selectedIndex] is drawn as selected and scrolled into
 * view when it changes; a touch on an item reports its index through [onSelectIndex].
 */
@Composable
fun <T> ListView(
    apps: List<T>,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    selectedIndex: Int = -1,
    onSelectIndex: (Int) -> Unit = {},
    itemKey: ((T) -> Any)? = null,
    itemContent: @Composable (item: T, index: Int, isSelected: Boolean) -> Unit,
) {
    LaunchedEffect(selectedIndex) {
        val visible = listState.layoutInfo.visibleItemsInfo
        // Only an item that is not fully in view is scrolled to.
        val info = visible.firstOrNull { it.index == selectedIndex }
        val inView = info != null && info.offset >= listState.layoutInfo.viewportStartOffset &&
            info.offset + info.size <= listState.layoutInfo.viewportEndOffset
        if (selectedIndex in apps.indices && !inView) listState.animateScrollToItem(selectedIndex)
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        itemsIndexed(apps, key = itemKey?.let { key -> { _: Int, item: T -> key(item) } }) { index, item ->
            Box(
                modifier = Modifier.pointerInput(index) {
                    // Observes the touch without consuming it, so the item's own clicks still run.
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        onSelectIndex(index)
                    }
                },
            ) {
                itemContent(item, index, index == selectedIndex)
            }
        }
    }
}
