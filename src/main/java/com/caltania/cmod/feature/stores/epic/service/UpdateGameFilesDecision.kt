package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.app.service.download.DownloadCoordinator
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.steam.utils.PrefManager

/** Request a queue slot for an update through the DownloadCoordinator. */
internal suspend fun updateGameFilesDecision(
  appId: Int,
  game: EpicGame,
  installPath: String,
) =
  DownloadCoordinator.requestSlot(
    store = "EPIC",
    id = appId.toString(),
    name = game.title,
    iconUrl = game.iconUrl,
    installDir = installPath,
    language = PrefManager.containerLanguage,
    downloadTaskType = "UPDATE",
  )
