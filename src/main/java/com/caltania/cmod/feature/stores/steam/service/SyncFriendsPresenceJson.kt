/*
 * Returns friend personas from inside withWnSession, and the result may be null.
 */
package com.caltania.cmod.feature.stores.steam.service

internal suspend fun syncFriendsPresenceJson(): String? {
    return SteamService.withWnSession { session ->
        getFriendPersonasInSession(session)
    }
}
