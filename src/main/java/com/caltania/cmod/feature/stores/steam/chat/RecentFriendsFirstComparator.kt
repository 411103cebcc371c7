/*
 * On a tie from the wrapped comparator, larger timestamps in recent come first. A friend absent
 * from the map counts as 0, so it sorts after every stamped friend.
 */
package com.caltania.cmod.feature.stores.steam.chat

import androidx.compose.runtime.State
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry

internal class RecentFriendsFirstComparator(private val previous: Comparator<SteamFriendEntry>, private val recent: State<Map<Long, Long>>) : Comparator<SteamFriendEntry> {
    override fun compare(a: SteamFriendEntry, b: SteamFriendEntry): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValuesBy(b, a) { recent.value[it.steamId] ?: 0L }
}
