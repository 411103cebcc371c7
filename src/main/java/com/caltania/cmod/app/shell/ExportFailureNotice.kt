/*
 * Shows a toast reporting a failed save export, passing the exception's message as the format
 * argument of the string resource.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.toast.WinToast

internal fun showExportFailureNotice(
        context: Context,
        activity: UnifiedActivity,
        e: Exception,
) {
        WinToast.show(
                context,
                activity.getString(R.string.saves_import_export_exported_failed, e.message),
                0,
        )
}
