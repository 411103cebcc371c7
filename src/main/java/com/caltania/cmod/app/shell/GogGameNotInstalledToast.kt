/*
 * Wraps a toast naming a GOG game that is not installed in a Runnable, so the message can be
 * posted to run later, for example on the UI thread.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.shared.ui.toast.WinToast

internal class GogGameNotInstalledToast(
    private val context: Context,
    private val app: GOGGame,
) : Runnable {
    override fun run() {
        WinToast.show(context, "Game not installed: " + app.title, 0)
    }
}
