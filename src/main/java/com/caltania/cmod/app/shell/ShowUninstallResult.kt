/*
 * Reports an uninstall outcome as a toast, then closes the calling dialog.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.shared.ui.toast.WinToast

internal fun showUninstallResult(
    result: Result<Unit>,
    context: Context,
    activity: UnifiedActivity,
    app: SteamApp,
    onDismissRequest: () -> Unit,
) {
    if (result.isSuccess) {
        WinToast.show(
            context,
            activity.getString(R.string.library_games_game_uninstalled, app.name),
            0,
        )
    } else {
        // A failure without a message shows an empty reason instead of null.
        WinToast.show(
            context,
            activity.getString(
                R.string.library_games_failed_to_uninstall_reason,
                result.exceptionOrNull()?.message.orEmpty(),
            ),
            1,
        )
    }
    // Called after either branch, so the dialog always closes.
    onDismissRequest()
}
