package com.caltania.cmod.feature.settings

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

/**
 * The state holders are passed as shared references, so edits made by the content reach the
 * caller.
 */
private class WineChannelsDialogContent(
    private val options: List<String>,
    private val selected: MutableState<Set<String>>,
    private val gridState: LazyGridState,
    private val footerRegistry: PaneNavRegistry,
    private val viewportTopDelegate: MutableState<Float>,
    private val viewportHeightDelegate: MutableIntState,
    private val onDismiss: () -> Unit,
    private val onConfirm: (List<String>) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Modifier order matters. Safe-drawing insets are applied first, then the fixed padding
        // inside them. On a 360 dp wide screen with no side insets, the content gets 328 dp (16 dp
        // per side) and is centered.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            WineChannelsBoxContent(
                options,
                selected,
                gridState,
                footerRegistry,
                viewportTopDelegate,
                viewportHeightDelegate,
                onDismiss,
                onConfirm
            )
        }
    }
}
