/*
 * Runs only the update check for an Epic game, with no download, and drives a checking flag and
 * status text held in Compose state.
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

internal suspend fun UnifiedActivity.checkEpicUpdate(
  isCheckingForUpdate: MutableState<Boolean>,
  updateStatusText: MutableState<String?>,
  updateInfo: MutableState<EpicUpdateInfo?>,
  app: EpicGame,
  context: Context,
  updateAvailableText: String,
  updateFailedText: String,
  noUpdateAvailableText: String,
) {
  // The flag stays true for the whole IO call, and the status is reset so text from an earlier
  // check does not linger.
  isCheckingForUpdate.value = true
  updateStatusText.value = null
  val result = withContext(Dispatchers.IO) { EpicService.checkForGameUpdate(context, app.id) }
  updateInfo.value = result
  updateStatusText.value =
    when {
      result.hasUpdate -> updateAvailableText
      result.message != null -> updateFailedText
      else -> null
    }
  isCheckingForUpdate.value = false
  // A failure already shows updateFailedText as the status, so a toast appears only when there is
  // no update.
  if (!result.hasUpdate && result.message == null) {
    WinToast.show(context, noUpdateAvailableText, 0)
  }
}
