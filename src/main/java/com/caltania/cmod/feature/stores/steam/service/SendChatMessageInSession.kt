/*
 * Sends a text message to a Steam id through an existing session and returns the session's reply.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

internal suspend fun sendChatMessageInSession(
    session: WnSteamSession,
    steamId: Long,
    text: String,
): String {
    return session.sendFriendMessage(steamId, text)
}
