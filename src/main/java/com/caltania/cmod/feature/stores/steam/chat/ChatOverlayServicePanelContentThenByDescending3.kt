package com.caltania.cmod.feature.stores.steam.chat

import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry

internal class ChatOverlayServicePanelContentThenByDescending3(private val thenByDescending: Comparator<SteamFriendEntry>) : Comparator<SteamFriendEntry> {
    override fun compare(a: SteamFriendEntry, b: SteamFriendEntry): Int = thenByDescending.compare(a, b).takeIf { it != 0 } ?: compareValuesBy(b, a) { it.isOnline }
}
