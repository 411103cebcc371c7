/*
 * Breaks ties left by the wrapped comparator by name, ignoring case, so "amy" and "Bob" sort as
 * amy, Bob.
 */
package com.caltania.cmod.feature.stores.steam.chat

import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry

internal class FriendsByNameComparator(private val previous: Comparator<SteamFriendEntry>) : Comparator<SteamFriendEntry> {
    override fun compare(a: SteamFriendEntry, b: SteamFriendEntry): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValuesBy(a, b) { it.name.lowercase() }
}
