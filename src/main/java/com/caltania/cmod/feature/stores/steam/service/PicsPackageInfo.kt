/*
 * Fetches PICS package info on the IO dispatcher, splitting the requests into index-aligned id and
 * access-token lists for the session call and returning its string result.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.PICSRequest
import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WnSteamSession.loadPicsPackageInfo(
    packageRequests: List<PICSRequest>,
): String =
    withContext(Dispatchers.IO) {
        val ids = packageRequests.map(PICSRequest::id)
        val tokens = packageRequests.map(PICSRequest::accessToken)
        getPicsPackageInfo(ids, tokens)
    }
