package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.app.service.download.DownloadCoordinator

/** Find any prior GOG download record for this game. */
internal suspend fun findPriorRecord(gameId: String): DownloadRecord? = DownloadCoordinator.findRecord("GOG", gameId)
