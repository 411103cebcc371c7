/*
 * Hooks the dialog into pane navigation and centres the framed card in the screen area left above
 * the navigation bar. DialogPaneNav gets the dismiss callback, and BoxWithConstraints supplies the
 * maxWidth and maxHeight that GameSettingsDialogFrameBoxContent sizes the card from.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.caltania.cmod.shared.ui.nav.DialogPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

@Composable fun GameSettingsDialogFrameContent(
    registry: PaneNavRegistry,
    onDismissRequest: () -> Unit,
    wide: Boolean,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    DialogPaneNav(registry = registry, onDismiss = onDismissRequest)
    // The inset padding shrinks the box, so the width and height limits seen by the card already
    // exclude the navigation bar.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.navigationBars),
        contentAlignment = Alignment.Center,
    ) {
        GameSettingsDialogFrameBoxContent(wide, title, onDismissRequest, content)
    }
}
