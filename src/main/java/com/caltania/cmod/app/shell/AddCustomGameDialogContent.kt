/*
 * Wraps the add-custom-game dialog in its own composition settings and pane navigation, then draws
 * the card holding the dialog body. Density keeps the given screen density but fixes font scale at
 * 1, so dialog text ignores the system font-size setting. Minimum interactive size is turned off.
 * The registry is provided as LocalPaneNav, so DialogPaneNav and the body share it.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.caltania.cmod.shared.ui.nav.DialogPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

@Composable
fun AddCustomGameDialogContent(defaultDensity: Density, registry: PaneNavRegistry, onDismiss: () -> Unit, addEnabled: Boolean, doAdd: () -> Unit, activity: UnifiedActivity, context: Context, selectedExePath: MutableState<String?>, gameFolder: MutableState<String?>, gameName: MutableState<String>, isAdding: MutableState<Boolean>) {
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.ui.platform.LocalDensity provides androidx.compose.ui.unit.Density(density = defaultDensity.density, fontScale = 1f),
        androidx.compose.material3.LocalMinimumInteractiveComponentSize provides androidx.compose.ui.unit.Dp.Unspecified,
        com.caltania.cmod.shared.ui.nav.LocalPaneNav provides registry,
    ) {
        // Dialog-scoped pane navigation: cancel dismisses the dialog,
        // confirm adds the game only while adding is enabled.
        val dialogConfirm = androidx.compose.runtime.remember(addEnabled, doAdd) {
            {
                // Keyed on addEnabled and doAdd, the remembered lambda is rebuilt when either
                // changes, so confirm never reads a stale flag.
                if (addEnabled) doAdd()
                Unit
            }
        }
        DialogPaneNav(registry = registry, onCancel = onDismiss, onConfirm = dialogConfirm)
        // The card takes 90% of the available width, capped at 360 dp: for example, 500 dp gives
        // 360 dp and 300 dp gives 270 dp.
        Surface(
            modifier = Modifier
                .widthIn(max = 360.dp)
                .fillMaxWidth(0.9f),
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFF141B24),
        ) {
            AddCustomGameDialogBody(activity, context, selectedExePath, gameFolder, gameName, onDismiss, addEnabled, doAdd, isAdding)
        }
    }
}
