/*
 * Runs the message send inside withWnSession, and the result may be null.
 */
package com.caltania.cmod.feature.stores.steam.service

internal suspend fun sendChatMessageResp(
    steamId: Long,
    text: String,
): String? {
    return SteamService.withWnSession { session ->
        sendChatMessageInSession(session, steamId, text)
    }
}
