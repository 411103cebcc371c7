/*
 * Runs a file check for a library game on the IO dispatcher, picking the Epic, GOG or Steam
 * service from the flags. A non-null result opens a progress popup with completion and failure
 * messages. A null result shows a toast instead.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.epic.service.EpicService
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.service.GOGService
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.shared.ui.toast.WinToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UnifiedActivity.verifyLibraryGame(
    isEpic: Boolean,
    context: Context,
    epicId: Int,
    isGog: Boolean,
    gogGame: GOGGame?,
    app: SteamApp,
) {
    val downloadInfo =
        withContext(Dispatchers.IO) {
            // Branch order matters: isEpic is tested first, so if both flags are true the Epic id
            // is used. gogGame must be non-null whenever isGog decides the branch, or the !!
            // throws.
            when {
                isEpic -> EpicService.verifyGameFiles(context, epicId)
                isGog -> GOGService.verifyGameFiles(context, gogGame!!.id)
                else -> SteamService.downloadAppForVerify(app.id)
            }
        }
    if (downloadInfo != null) {
        showTaskProgressPopup(
            downloadInfo,
            if (isGog && !isEpic) {
                gogGame!!.title
            } else {
                app.name
            },
            getString(
                R.string.store_game_verify_complete,
            ),
            getString(
                R.string.store_game_verify_failed_notice,
            ),
            true,
        )
    } else {
        // A null result means another download for this game is already running
        WinToast.show(
            context,
            getString(
                R.string.store_game_download_already_active,
            ),
            0,
        )
    }
}
