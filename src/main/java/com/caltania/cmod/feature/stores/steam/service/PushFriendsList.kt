package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

/** Current friend list from the session. */
fun pushFriendsList(session: WnSteamSession): LongArray = session.friendsList
