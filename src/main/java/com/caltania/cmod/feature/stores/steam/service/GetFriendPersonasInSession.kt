/*
 * Reads the friend personas string directly from an already open session.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

internal suspend fun getFriendPersonasInSession(session: WnSteamSession): String {
    return session.friendPersonas
}
