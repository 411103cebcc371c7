/*
 * Fetches chat history for one Steam ID and message count inside a Wn session, returning the
 * resulting string or null.
 */
package com.caltania.cmod.feature.stores.steam.service

internal class ChatHistoryJsonLoader(
    private val steamId: Long,
    private val count: Int,
) {
    suspend fun load(): String? = SteamService.withWnSession { chatHistoryRequest(this@ChatHistoryJsonLoader.steamId, count) }
}
