/*
 * Captures a launch-screen setup of a title, six Boolean flags and four callbacks. It re-invokes
 * launchScreenContent16 with them whenever it is called as a (Composer, Int) -> Unit.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer

class LaunchScreenLambda16(
    val title: String,
    val enabled: Boolean,
    val isDanger: Boolean,
    val showIcon: Boolean,
    val showMessage: Boolean,
    val loading: Boolean,
    val dismissable: Boolean,
    val onDismissRequest: () -> Unit,
    val onConfirm: () -> Unit,
    val onCancel: () -> Unit,
    val onBack: () -> Unit,
    val changed: Int,
    val changed2: Int,
    val changed3: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // Unlike LaunchDangerConfirmAction, this passes the caller's p1 through rather than
        // replacing it, and places it after the three captured changed values.
        launchScreenContent16(
            title,
            enabled,
            isDanger,
            showIcon,
            showMessage,
            loading,
            dismissable,
            onDismissRequest,
            onConfirm,
            onCancel,
            onBack,
            changed,
            changed2,
            changed3,
            p0,
            p1
        )
    }
}
