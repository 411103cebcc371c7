/*
 * On a tie from the wrapped comparator, friends playing a game come before those who aren't, since
 * swapping a and b reverses Boolean order.
 */
package com.caltania.cmod.feature.stores.steam.chat

import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry

internal class PlayingFriendsFirstComparator(private val previous: Comparator<SteamFriendEntry>) : Comparator<SteamFriendEntry> {
    override fun compare(a: SteamFriendEntry, b: SteamFriendEntry): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValuesBy(b, a) { it.isPlayingGame }
}
