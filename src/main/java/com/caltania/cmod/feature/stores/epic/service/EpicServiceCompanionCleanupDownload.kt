/*
 * Removes the download-in-progress marker from an Epic game's install folder, which it finds
 * through the running EpicService's manager and EpicConstants.
 */
package com.caltania.cmod.feature.stores.epic.service

import android.content.Context

import com.caltania.cmod.feature.stores.steam.enums.Marker
import com.caltania.cmod.feature.stores.steam.utils.MarkerUtils

suspend fun cleanupDownload(
    appId: Int,
    context: Context,
): Boolean? {
    // Null, not false, means there is no service instance or no game with this id.
    val instance = EpicService.getInstance() ?: return null
    val game = instance.epicManager?.getGameById(appId) ?: return null
    val installPath =
        EpicConstants.getGameInstallPath(
            context,
            game.appName,
        )
    return MarkerUtils.removeMarker(
        installPath,
        Marker.DOWNLOAD_IN_PROGRESS_MARKER,
    )
}
