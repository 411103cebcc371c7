/*
 * Shows the no-update text as a toast through WinToast in the given context.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.shared.ui.toast.WinToast

internal fun showNoUpdateToast(
    context: Context,
    noUpdateAvailableText: String,
) {
    WinToast.show(context, noUpdateAvailableText, 0)
}
