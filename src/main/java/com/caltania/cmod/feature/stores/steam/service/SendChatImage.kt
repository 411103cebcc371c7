/*
 * Sends image bytes to a Steam id inside withWnSession, and the result may be null.
 */
package com.caltania.cmod.feature.stores.steam.service

internal suspend fun sendChatImage(
    steamId: Long,
    refreshToken: String,
    bytes: ByteArray,
    fileName: String,
): String? {
    return SteamService.withWnSession { session ->
        sendChatImageInSession(session, steamId, refreshToken, bytes, fileName)
    }
}
