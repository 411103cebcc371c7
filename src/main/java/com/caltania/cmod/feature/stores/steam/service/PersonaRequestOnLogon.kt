/*
 * Requests the user's persona from SteamService as one suspendable step.
 */
package com.caltania.cmod.feature.stores.steam.service

internal class PersonaRequestOnLogon {
    suspend fun run() {
        SteamService.requestUserPersona()
    }
}
