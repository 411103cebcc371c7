/*
 * Fetches one app's encrypted ticket as raw bytes, running the session call on the IO dispatcher.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WnSteamSession.getEncryptedAppTicket(appId: Int): ByteArray {
    return withContext(Dispatchers.IO) { requestEncryptedAppTicket(appId) }
}
