/*
 * Turns an uninstall Result into a toast: a success message with the game name, or a failure
 * message with the error text. The dismiss callback is invoked in both cases.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.shared.ui.toast.WinToast

internal fun notifyUninstallResult(
    context: Context,
    activity: UnifiedActivity,
    app: SteamApp,
    result: Result<Any?>,
    onDismissRequest: () -> Unit,
) {
    if (result.isSuccess) {
        WinToast.show(context, activity.getString(R.string.library_games_game_uninstalled, app.name), 0)
    } else {
        // Falls back to a generic unknown-error string when the failure carries no exception
        // message.
        val reason = result.exceptionOrNull()?.message ?: activity.getString(R.string.common_ui_unknown_error)
        WinToast.show(
            context,
            activity.getString(R.string.library_games_failed_to_uninstall_reason, reason),
            1,
        )
    }
    onDismissRequest()
}
