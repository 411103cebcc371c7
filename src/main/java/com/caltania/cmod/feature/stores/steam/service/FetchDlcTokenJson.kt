/*
 * Requests PICS access tokens for the DLC app ids, with an empty package list, on the IO
 * dispatcher, and returns the session's string.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchDlcTokenJson(session: WnSteamSession, dlcAppIds: Set<Int>): String =
    withContext(Dispatchers.IO) {
        session.getPicsAccessTokens(dlcAppIds.toList(), emptyList())
    }
