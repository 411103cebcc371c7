/*
 * Passes the image bytes, file name and refresh token to the session and returns its string reply
 * unchanged.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

internal suspend fun sendChatImageInSession(
    session: WnSteamSession,
    steamId: Long,
    refreshToken: String,
    bytes: ByteArray,
    fileName: String,
): String {
    return session.sendChatImage(steamId, refreshToken, bytes, fileName)
}
