package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.PICSRequest
import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches PICS app product info on the IO dispatcher.
suspend fun picsAppProductInfo(
        session: WnSteamSession,
        appRequests: List<PICSRequest>
    ): String =
        withContext(Dispatchers.IO) {
            // The session takes parallel lists of app ids and access tokens.
            val appIds = appRequests.map { it.id }
            val appTokens = appRequests.map { it.accessToken }
            // Both lists follow appRequests' order, so index i in each belongs to the same
            // request.
            session.getPicsAppProductInfo(appIds, appTokens)
        }
