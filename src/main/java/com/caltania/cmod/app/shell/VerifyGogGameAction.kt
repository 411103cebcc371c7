/*
 * Starts a GOG file verification for one game and reports the outcome. VerifyGogGameFiles runs on
 * the IO dispatcher, and a returned download info goes to the activity's task progress popup along
 * with the game title and the completion and failure notices. A null result shows a toast with the
 * active-download text instead.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VerifyGogGameAction(
    private val activity: UnifiedActivity,
    private val context: Context,
    private val app: GOGGame,
    private val activeGogDownloadText: String,
) {
    suspend operator fun invoke() {
        val verifyGogGameFiles = VerifyGogGameFiles(context, app)
        val downloadInfo =
            withContext(Dispatchers.IO) {
                verifyGogGameFiles()
            }
        // No download info means another download is already running
        if (downloadInfo != null) {
            activity.showTaskProgressPopup(
                downloadInfo,
                app.title,
                activity.getString(R.string.store_game_verify_complete),
                activity.getString(R.string.store_game_verify_failed_notice),
                true,
            )
        } else {
            WinToast.show(context, activeGogDownloadText, 0)
        }
    }
}
