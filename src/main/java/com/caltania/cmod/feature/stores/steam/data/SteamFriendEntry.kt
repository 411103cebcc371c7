package com.caltania.cmod.feature.stores.steam.data

/** A friend on the account's friends list, with the presence last received. */
data class SteamFriendEntry(
    val steamId: Long,
    val name: String = "",
    val avatarUrl: String? = null,
    val isOnline: Boolean = false,
    val gameAppId: Int = 0,
    val gameName: String = "",
    val connectString: String? = null,
) {
    val isPlayingGame: Boolean get() = gameAppId != 0
}
