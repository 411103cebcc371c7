package com.caltania.cmod.feature.stores.steam.chat

import androidx.compose.runtime.State
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry

internal class ChatOverlayServicePanelContentThenByDescending(private val thenByDescending: Comparator<SteamFriendEntry>, private val recentDelegate: State<Map<Long, Long>>) : Comparator<SteamFriendEntry> {
    override fun compare(a: SteamFriendEntry, b: SteamFriendEntry): Int = thenByDescending.compare(a, b).takeIf { it != 0 } ?: compareValuesBy(b, a) { recentDelegate.value[it.steamId] ?: 0L }
}
