/*
 * Shows a themed confirmation popup between 280 and 360 dp wide. On confirm, the popup hands its
 * own dismiss callback to onConfirm, so the caller decides when it closes, for example after long
 * work shown with progressLabel.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caltania.cmod.shared.theme.WinNativeTheme
import com.caltania.cmod.shared.ui.dialog.PopupDialog

@Composable
fun SavesPopupConfirmationContent(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: (() -> Unit) -> Unit,
    dismiss: () -> Unit,
    progressLabel: String,
) {
    WinNativeTheme {
        PopupDialog(
            title = title,
            message = message,
            modifier = Modifier.widthIn(min = 280.dp, max = 360.dp),
            confirmLabel = confirmLabel,
            onConfirm = { onConfirm(dismiss) },
            onDismiss = dismiss,
            progressLabel = progressLabel,
        )
    }
}
