/*
 * Pauses one game's download through the shared coordinator, keyed by store "GOG" and game id.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.app.service.download.DownloadCoordinator

suspend fun pauseDownload(gameId: String) {
    DownloadCoordinator.pause("GOG", gameId)
}
