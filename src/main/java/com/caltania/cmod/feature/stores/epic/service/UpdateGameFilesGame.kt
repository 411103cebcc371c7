package com.caltania.cmod.feature.stores.epic.service

/** Look up the game entity by its id. */
internal suspend fun updateGameFilesGame(
  instance: EpicService,
  appId: Int,
) = instance
  .epicManager
  .getGameById(appId)
