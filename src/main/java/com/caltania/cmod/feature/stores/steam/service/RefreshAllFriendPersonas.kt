/*
 * Requests persona data for the given friend ids from the session, passing mask 0xFFFF.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

fun refreshAllFriendPersonas(session: WnSteamSession, ids: LongArray) {
    session.requestFriendPersonas(ids, 0xFFFF)
}
