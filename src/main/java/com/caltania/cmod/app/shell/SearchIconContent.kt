/*
 * Draws a 24dp outlined search icon, rotated by the given float state and tinted with the accent
 * color, or with a 40%-alpha secondary text color on the downloads tab.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

@Composable
internal fun SearchIconContent(isDownloadsTab: Boolean, searchIconRotation: State<Float>) {
    Icon(
        imageVector = Icons.Outlined.Search,
        contentDescription = "Search",
        modifier = Modifier
            .size(24.dp)
            .graphicsLayer {
                // The state is read inside the graphicsLayer block, so a rotation change only
                // redraws the layer and does not recompose the icon.
                rotationZ = searchIconRotation.value
            },
        tint = if (isDownloadsTab) TextSecondary.copy(alpha = 0.4f) else Accent,
    )
}
