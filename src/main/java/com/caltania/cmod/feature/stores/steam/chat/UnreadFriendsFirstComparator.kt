/*
 * Primary key of the friend order: friends with any unread messages come first. Counts beyond that
 * tie, so 1 and 9 compare equal.
 */
package com.caltania.cmod.feature.stores.steam.chat

import androidx.compose.runtime.State
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry

internal class UnreadFriendsFirstComparator(private val unread: State<Map<Long, Int>>) : Comparator<SteamFriendEntry> {
    override fun compare(a: SteamFriendEntry, b: SteamFriendEntry): Int = compareValuesBy(b, a) { (unread.value[it.steamId] ?: 0) > 0 }
}
