/*
 * Bridges an AppCompatDialog and a string Callback to the composable WinNativePromptDialog.
 * Invoking an instance renders the prompt, and a null title or default text is shown as an empty
 * string.
 */
package com.caltania.cmod.shared.ui.dialog

import androidx.appcompat.app.AppCompatDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.caltania.cmod.shared.util.Callback

class WinNativePromptContent(
    private val title: CharSequence?,
    private val defaultText: String?,
    private val dialog: AppCompatDialog,
    private val callback: Callback<String>,
) {
    @Composable
    operator fun invoke() {
        WinNativePromptDialog(
            title = title?.toString().orEmpty(),
            defaultText = defaultText.orEmpty(),
            onDismiss = remember(dialog) { { dialog.dismiss() } },
            onConfirm = remember(dialog, callback) {
                { value: String ->
                    dialog.dismiss()
                    // Dismissal runs first, so the dialog closes even if the callback throws.
                    callback.call(value)
                }
            },
        )
    }
}
