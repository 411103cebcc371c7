package com.caltania.cmod.feature.stores.steam.data

/** One app or package asked of Steam's product info (PICS), with its access token (0 when none). */
data class PICSRequest(
    val id: Int,
    val accessToken: Long = 0L,
)
