/*
 * Shows a long toast for a failed Epic launch token refresh; a null exception message becomes
 * unknown error.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.widget.Toast

import com.caltania.cmod.shared.ui.toast.WinToast

private fun showEpicLaunchTokenErrorOnLaunch(
    context: Context,
    err: Throwable,
) {
    WinToast.show(
        context,
        "Could not refresh Epic launch token: ${err.message ?: "unknown error"}",
        Toast.LENGTH_LONG,
    )
}
