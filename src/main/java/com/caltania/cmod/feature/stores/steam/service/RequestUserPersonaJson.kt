package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.delay

/** Requests the user's persona and polls for the resulting json string. */
internal suspend fun requestUserPersonaJson(session: WnSteamSession): String? {
    // The request is sent once; the loop only reads selfPersona.
    session.requestUserPersona()
    repeat(25) { // poll up to ~5s
        val json = session.selfPersona
        if (json != null) return json
        delay(200)
    }
    // Null means no persona arrived while polling.
    return null
}
