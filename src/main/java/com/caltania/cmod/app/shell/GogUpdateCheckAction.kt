/*
 * Runs a GOG update check for one game and mirrors the outcome into Compose state: a busy flag
 * around the check, the returned update info and a status text. The check goes through
 * FetchLatestGogUpdate on the IO dispatcher, and the state writes happen back in the caller's
 * context.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.service.GOGUpdateInfo
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GogUpdateCheckAction(
    private val context: Context,
    private val app: GOGGame,
    private val gogNoUpdateAvailableText: String,
    private val gogUpdateAvailableText: String,
    private val gogUpdateFailedText: String,
    private val gogUpdateInfoDelegate: MutableState<GOGUpdateInfo?>,
    private val gogUpdateStatusTextDelegate: MutableState<String?>,
    private val isCheckingForGogUpdateDelegate: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        isCheckingForGogUpdateDelegate.value = true
        // Clearing the old status first keeps a stale message from showing while the new check
        // runs.
        gogUpdateStatusTextDelegate.value = null
        val fetchUpdate = FetchLatestGogUpdate(context, app)
        val info =
            withContext(Dispatchers.IO) {
                fetchUpdate()
            }
        gogUpdateInfoDelegate.value = info
        // A non-null message without an update means the check failed
        gogUpdateStatusTextDelegate.value =
            when {
                info.hasUpdate -> gogUpdateAvailableText
                info.message != null -> gogUpdateFailedText
                else -> null
            }
        isCheckingForGogUpdateDelegate.value = false
        // This is the same case as the else branch above, so a toast appears exactly when the
        // status text is left null.
        if (!info.hasUpdate && info.message == null) {
            WinToast.show(context, gogNoUpdateAvailableText, 0)
        }
    }
}
