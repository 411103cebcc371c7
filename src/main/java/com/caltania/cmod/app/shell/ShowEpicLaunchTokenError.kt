/*
 * Reports a failed Epic launch token refresh to the user in a long toast.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.widget.Toast

import com.caltania.cmod.shared.ui.toast.WinToast

internal fun showEpicLaunchTokenError(
    context: Context,
    err: Throwable,
) {
    // A throwable without a message is shown as unknown error.
    WinToast.show(
        context,
        "Could not refresh Epic launch token: ${err.message ?: "unknown error"}",
        Toast.LENGTH_LONG,
    )
}
