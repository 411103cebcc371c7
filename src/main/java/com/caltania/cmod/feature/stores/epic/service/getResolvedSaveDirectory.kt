package com.caltania.cmod.feature.stores.epic.service

import android.content.Context
import java.io.File

/** Save directory of a cloud-save enabled game for the stored Epic account, or null. */
suspend fun getResolvedSaveDirectory(
    context: Context,
    appId: Int,
    targetContainerId: Int?,
): File? {
    // Returns null if the game is unknown, has cloud saves disabled, or has no stored credentials.
    // Callers cannot tell which.
    val game = getEpicGame(context, appId) ?: return null
    if (!game.cloudSaveEnabled) return null
    val credentials = EpicAuthManager.getStoredCredentials(context).getOrNull() ?: return null
    return resolveSaveDirectory(context, game, credentials.accountId, targetContainerId)
}
