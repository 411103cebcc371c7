package com.caltania.cmod.feature.stores.steam.data

/** One message of a 1:1 chat; [fromMe] when the user sent it, [timestamp] in seconds. */
data class SteamChatMessage(
    val fromMe: Boolean,
    val text: String,
    val timestamp: Long,
)
