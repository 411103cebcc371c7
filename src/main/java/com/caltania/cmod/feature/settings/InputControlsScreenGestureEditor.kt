/*
 * Passes the selected gesture configuration to GestureEditorBody and forwards each edited
 * TouchGestureConfig to actions.onGestureConfigChanged. The forwarding lambda is remembered per
 * actions instance.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.caltania.cmod.runtime.input.ui.TouchGestureConfig

@Composable
internal fun InputControlsScreenGestureEditor(
    state: InputControlsScreenState,
    actions: InputControlsScreenActions,
) {
    GestureEditorBody(
        config = state.selectedGestureConfig,
        onConfigChanged = remember(actions) { { config: TouchGestureConfig -> actions.onGestureConfigChanged(config) } },
    )
}
