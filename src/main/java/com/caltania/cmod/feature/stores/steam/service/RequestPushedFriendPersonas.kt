package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

/** Requests persona data for the given friends with flags 1. */
fun requestPushedFriendPersonas(session: WnSteamSession, ids: LongArray) {
    // Passes flags 1, unlike the refresh helpers, which pass 0xFFFF.
    session.requestFriendPersonas(ids, 1)
}
