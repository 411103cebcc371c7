/*
 * Checks an Epic game for an update off the main thread, writes the result and a status string
 * into the caller's Compose state, and starts updating the game files only when an update exists.
 * Otherwise it shows a toast and returns.
 */
package com.caltania.cmod.app.shell

import android.content.Context

import androidx.compose.runtime.MutableState

import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.EpicService
import com.caltania.cmod.feature.stores.epic.service.EpicUpdateInfo
import com.caltania.cmod.shared.ui.toast.WinToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UnifiedActivity.updateEpicGame(
  onDismissRequest: () -> Unit,
  context: Context,
  app: EpicGame,
  updateInfo: MutableState<EpicUpdateInfo?>,
  updateStatusText: MutableState<String?>,
  updateAvailableText: String,
  updateFailedText: String,
  noUpdateAvailableText: String,
  activeEpicDownloadText: String,
) {
  val result = withContext(Dispatchers.IO) { EpicService.checkForGameUpdate(context, app.id) }
  updateInfo.value = result
  // A check counts as failed when it reports no update but has a message; with neither, the status
  // text is cleared to null.
  updateStatusText.value =
    when {
      result.hasUpdate -> updateAvailableText
      result.message != null -> updateFailedText
      else -> null
    }
  if (!result.hasUpdate) {
    WinToast.show(context, if (result.message != null) updateFailedText else noUpdateAvailableText, 0)
    return
  }
  // This runs only after hasUpdate was true. A null result keeps the dialog open and shows the
  // active-download text.
  val installInfo = withContext(Dispatchers.IO) { EpicService.updateGameFiles(context, app.id) }
  if (installInfo != null) {
    onDismissRequest()
  } else {
    WinToast.show(context, activeEpicDownloadText, 0)
  }
}
