/*
 * A suspend function holding one persona state, which passes that state to
 * SteamService.setPersonaState each time it runs.
 */
package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.steam.enums.EPersonaState
import com.caltania.cmod.feature.stores.steam.service.SteamService

import kotlinx.coroutines.CoroutineScope

internal class PersonaStateUpdate(
    private val st: EPersonaState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SteamService.setPersonaState(st)
    }
}
