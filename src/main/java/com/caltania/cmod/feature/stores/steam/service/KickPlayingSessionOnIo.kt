/*
 * Calls the session's kickPlayingSession on the IO dispatcher and suspends the caller until that
 * call returns.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class KickPlayingSessionOnIo {
    suspend operator fun invoke(session: WnSteamSession) {
        withContext(Dispatchers.IO) {
            session.kickPlayingSession()
        }
    }
}
