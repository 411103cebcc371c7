package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

/** Requests persona data for the given friends with all flags set. */
fun refreshFriendPersonas(session: WnSteamSession, ids: LongArray) {
    // 0xFFFF sets all sixteen low flag bits, the same as refreshAllFriendPersonas.
    session.requestFriendPersonas(ids, 0xFFFF)
}
