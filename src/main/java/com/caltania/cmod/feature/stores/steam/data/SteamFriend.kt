package com.caltania.cmod.feature.stores.steam.data

/** The signed-in user's own Steam persona, shown on the friends drawer's self card. */
data class SteamFriend(
    val steamId: Long = 0L,
    val name: String = "",
)
