/*
 * Stores the arguments of one launch-screen dialog call, including three changed integers, and
 * forwards all of them to launchScreenContent1 together with the Composer and Int it receives. The
 * same call can therefore be run again later with identical inputs.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

class LaunchScreenLambda1(
    val enabled: Boolean,
    val title: String,
    val message: String,
    val confirmLabel: String,
    val onDismissRequest: () -> Unit,
    val onConfirm: () -> Unit,
    val icon: ImageVector,
    val titleTextAlign: Int,
    val messageTextAlign: Int,
    val accentColor: Long,
    val cancelColor: Long,
    val changed: Int,
    val changed2: Int,
    val changed3: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // Arguments are positional: fields go out in constructor order, and p0 and p1 come last,
        // so reordering same-typed fields would still compile but bind values to the wrong slots.
        launchScreenContent1(
            enabled,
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
            changed,
            changed2,
            changed3,
            p0,
            p1
        )
    }
}
