/*
 * Reports an uninstall result: a failure shows a toast with the exception message, or a generic
 * unknown-error string when there is no message.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.toast.WinToast

internal fun handleUninstallResult(
    result: Result<Unit>,
    context: Context,
    activity: UnifiedActivity,
    onDismissRequest: () -> Unit,
) {
    if (result.isFailure) {
        val reason = result.exceptionOrNull()?.message
            ?: activity.getString(R.string.common_ui_unknown_error)
        WinToast.show(
            context,
            activity.getString(R.string.library_games_failed_to_uninstall_reason, reason),
            1,
        )
    }
    // Runs on success and on failure alike, so the dialog always closes once the result is
    // handled.
    onDismissRequest()
}
