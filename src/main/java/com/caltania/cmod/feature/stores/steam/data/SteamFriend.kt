package com.caltania.cmod.feature.stores.steam.data

import com.caltania.cmod.feature.stores.steam.enums.EPersonaState

/** The signed-in user's own Steam persona, shown on the friends drawer's self card. */
data class SteamFriend(
    val steamId: Long = 0L,
    val name: String = "",
    val state: EPersonaState = EPersonaState.Offline,
    val avatarHash: String = "",
    val gameAppId: Int = 0,
    val gameName: String = "",
)
