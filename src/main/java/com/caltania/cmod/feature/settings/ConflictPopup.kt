/*
 * Shows a popup dialog for a ComponentsConflict, with a warning icon and amber confirm colour. Its
 * message embeds the conflict's path, and its single OK button calls the supplied dismiss
 * callback.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.dialog.PopupDialog

internal class ConflictPopup(private val conflict: ComponentsConflict, private val onDismissConflict: () -> Unit){
    @Composable
    operator fun invoke() {
        // The conflict path is the format argument of the message string resource. No onDismiss is
        // passed, and the width is held between 280 and 360 dp.
        PopupDialog(title = stringResource(R.string.settings_content_already_installed_title), message = stringResource(R.string.settings_content_already_installed_message, this@ConflictPopup.conflict.path), modifier = Modifier.widthIn(min = 280.dp, max = 360.dp), confirmIcon = Icons.Outlined.Warning, confirmLabel = stringResource(R.string.common_ui_ok), onConfirm = onDismissConflict, confirmColor = WarningAmber)
    }
}
