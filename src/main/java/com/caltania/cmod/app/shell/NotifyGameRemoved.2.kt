package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.shared.ui.toast.WinToast

/**
 * Callers invoke this on the main thread; the dialog is always dismissed after the toast.
 */
internal fun notifyGameRemoved(
    context: Context,
    activity: UnifiedActivity,
    app: SteamApp,
    onDismissRequest: () -> Unit,
) {
    WinToast.show(
        context,
        activity.getString(R.string.library_games_game_removed, app.name),
        0,
    )
    onDismissRequest()
}
