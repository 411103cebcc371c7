/*
 * Clears the working flag, then shows a toast naming the provider, with a success or failure
 * message chosen by ok.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.toast.WinToast

suspend fun showCloudSavesSyncResult(
    context: Context,
    ok: Boolean,
    providerLabel: String,
    isWorking: MutableState<Boolean>,
) {
    // Cleared before the toast, whatever the result.
    isWorking.value = false
    WinToast.show(
        context,
        if (ok) {
            context.getString(R.string.cloud_saves_sync_from_provider_success, providerLabel)
        } else {
            context.getString(R.string.cloud_saves_sync_from_provider_failed, providerLabel)
        },
        0,
    )
}
