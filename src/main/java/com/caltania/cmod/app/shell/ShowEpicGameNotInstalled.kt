/*
 * Shows a short toast telling the user that the given Epic game, named by its title, is not
 * installed.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.widget.Toast

import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.shared.ui.toast.WinToast

private fun showEpicGameNotInstalled(
    context: Context,
    app: EpicGame,
) {
    WinToast.show(context, "Game not installed: ${app.title}", Toast.LENGTH_SHORT)
}
