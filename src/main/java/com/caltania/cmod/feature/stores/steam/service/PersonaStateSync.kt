/*
 * Chooses the persona state to publish from preferences and sends that same value to the Wn
 * session and to WnLibSteamClient.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.enums.EPersonaState
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.feature.stores.steam.wnsteam.WnLibSteamClient

internal class PersonaStateSync {
    suspend fun run() {
        // With the chat service disabled, the state is forced to Offline whatever the saved
        // preference.
        val effectiveState =
            if (!PrefManager.chatServiceEnabled) {
                EPersonaState.Offline.code()
            } else {
                // If from returns null for the saved value, the state falls back to Online.
                EPersonaState
                    .from(PrefManager.personaState)
                    ?.code()
                    ?: EPersonaState.Online.code()
            }
        SteamService.withWnSession { setPersonaState(effectiveState) }
        WnLibSteamClient.setPersonaState(effectiveState)
    }
}
