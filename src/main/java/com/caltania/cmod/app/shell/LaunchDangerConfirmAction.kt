/*
 * Holds the arguments of a danger-confirmation dialog and replays them into
 * LaunchDangerConfirmContent each time it is invoked as a (Composer, Int) -> Unit; only the
 * Composer changes between calls.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

internal class LaunchDangerConfirmAction(
    val title: String,
    val message: String,
    val confirmLabel: String,
    val onDismissRequest: () -> Unit,
    val onConfirm: () -> Unit,
    val icon: ImageVector,
    val titleTextAlign: Int,
    val messageTextAlign: Int,
    val accentColor: Long,
    val cancelColor: Long
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // The caller's p1 is not forwarded here: the final argument is always the constant 0.
        LaunchDangerConfirmContent(
            title,
            message,
            confirmLabel,
            onDismissRequest,
            onConfirm,
            icon,
            titleTextAlign,
            messageTextAlign,
            accentColor,
            cancelColor,
            p0,
            0
        )
    }
}
