/*
 * Sizes the conflict panel from the space it is given. The panel height is capped at the smaller
 * of the incoming max height and 480dp, and the scrollable part gets 64dp less. Both modifiers,
 * the scroll limit in pixels, the state and the callbacks go to GogCloudConflictBoxContent.
 */
package com.caltania.cmod.feature.sync

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp

@Composable
internal fun GogCloudConflictDialogBox(
    scrollState: ScrollState,
    timestamps: GogCloudConflictTimestamps,
    keepBackup: MutableState<Boolean>,
    onUseLocal: (Boolean) -> Unit,
    onUseCloud: (Boolean) -> Unit,
) {
    BoxWithConstraints {
        val density = LocalDensity.current
        val maxHeightDp = maxHeight.coerceAtMost(480.dp)
        // Example: with 600dp available, maxHeightDp is 480dp and the scroll limit is 416dp. With
        // 300dp available, the scroll limit is 236dp.
        val maxScrollPx = with(density) { (maxHeightDp - 64.dp).roundToPx() }
        GogCloudConflictBoxContent(
            boxModifier = Modifier.heightIn(max = maxHeightDp),
            scrollableModifier =
                Modifier.verticalScroll(scrollState)
                    .heightIn(max = (maxHeightDp - 64.dp).coerceAtLeast(0.dp)),
            scrollState = scrollState,
            maxScrollPx = maxScrollPx,
            timestamps = timestamps,
            keepBackup = keepBackup,
            onUseLocal = onUseLocal,
            onUseCloud = onUseCloud,
        )
    }
}
