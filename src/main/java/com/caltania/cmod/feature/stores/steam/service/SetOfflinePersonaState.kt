/*
 * Marks the user Offline in two places, first through SteamService's wn session, then through
 * WnLibSteamClient, passing both the same EPersonaState code.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.enums.EPersonaState
import com.caltania.cmod.feature.stores.steam.wnsteam.WnLibSteamClient
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.setOfflinePersonaState() {
    val ps = EPersonaState.Offline.code()
    SteamService.withWnSession { wn -> wn.setPersonaState(ps) }
    WnLibSteamClient.setPersonaState(ps)
}
