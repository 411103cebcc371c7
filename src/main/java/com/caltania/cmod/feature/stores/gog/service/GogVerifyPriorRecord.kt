package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.app.service.download.DownloadCoordinator

/**
 * Looks up the existing GOG download record for [gameId].
 */
internal suspend fun findGogPriorVerifyRecord(gameId: String): DownloadRecord? =
    DownloadCoordinator.findRecord("GOG", gameId)
