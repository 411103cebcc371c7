/*
 * Feeds the composable WinNativeShortcutPropertiesDialog a localized title and preformatted play
 * count and playtime text. Both dismissing and resetting close the host AppCompatDialog.
 */
package com.caltania.cmod.shared.ui.dialog

import android.app.Activity
import androidx.appcompat.app.AppCompatDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.caltania.cmod.R

class WinNativeShortcutPropertiesContent(
    private val activity: Activity,
    private val playCountText: String,
    private val playtimeText: String,
    private val dialog: AppCompatDialog,
    private val onReset: Runnable,
) {
    @Composable
    operator fun invoke() {
        // Each handler is wrapped in remember keyed on the objects it captures, so recompositions
        // reuse the same lambda until the dialog or reset action changes.
        WinNativeShortcutPropertiesDialog(
            title = activity.getString(R.string.common_ui_properties),
            playCountText = playCountText,
            playtimeText = playtimeText,
            onDismiss = remember(dialog) { { dialog.dismiss() } },
            onReset = remember(dialog, onReset) {
                {
                    dialog.dismiss()
                    onReset.run()
                }
            },
        )
    }
}
