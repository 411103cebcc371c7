/*
 * Entry point for the settings dialog frame: it provides registry as LocalPaneNav for everything
 * composed inside, then hands all arguments on unchanged. wide defaults to false, which gives the
 * narrow frame.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

@Composable fun GameSettingsDialogFrame(
    registry: PaneNavRegistry,
    onDismissRequest: () -> Unit,
    wide: Boolean = false,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    CompositionLocalProvider(LocalPaneNav provides registry) {
        GameSettingsDialogFrameContent(registry, onDismissRequest, wide, title, content)
    }
}
