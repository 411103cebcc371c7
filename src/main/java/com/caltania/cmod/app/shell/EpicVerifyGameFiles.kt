/*
 * Verifies an Epic game's files on the IO dispatcher and passes any returned install info to
 * showTaskProgressPopup, with localized complete and failed messages.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.EpicService
import com.caltania.cmod.shared.ui.toast.WinToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UnifiedActivity.verifyEpicGameFiles(
    app: EpicGame,
    context: Context,
    activeEpicDownloadText: String,
) {
  val installInfo = withContext(Dispatchers.IO) { EpicService.verifyGameFiles(context, app.id) }
  // A null result shows the active-download text as a toast and opens no popup.
  if (installInfo != null) {
    showTaskProgressPopup(
        installInfo,
        app.title,
        getString(R.string.store_game_verify_complete),
        getString(R.string.store_game_verify_failed_notice),
        true,
    )
  } else {
    WinToast.show(context, activeEpicDownloadText, 0)
  }
}
