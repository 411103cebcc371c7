package com.caltania.cmod.app.shell

import android.content.Context
import android.widget.Toast
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts the GOG download off the main thread; dismisses the dialog when it
 * started, otherwise tells the user another download is active.
 */
internal suspend fun startGogDownloadOrToast(
    onDismissRequest: () -> Unit,
    context: Context,
    activeGogDownloadText: String,
    app: GOGGame,
) {
    // beginGogDownload runs on the IO dispatcher, so its work stays off the main thread. A null
    // result means no download was started.
    val started = withContext(Dispatchers.IO) {
        beginGogDownload(
            context = context,
            app = app,
        )
    }
    // The dialog closes only when a download began. Otherwise it stays open and the toast explains
    // why.
    if (started != null) {
        onDismissRequest()
    } else {
        WinToast.show(context, activeGogDownloadText, Toast.LENGTH_SHORT)
    }
}
