/*
 * Mirrors LaunchScreenLambda1 field for field but routes the stored dialog arguments to
 * launchScreenContent2. The two classes are interchangeable as (Composer, Int) -> Unit values
 * while calling different targets.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

class LaunchScreenLambda2(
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
        // Only p0 and p1 come from the caller; every other argument is read from fields fixed when
        // this object was built.
        launchScreenContent2(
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
