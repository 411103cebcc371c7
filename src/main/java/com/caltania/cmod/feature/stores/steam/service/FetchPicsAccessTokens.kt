/*
 * Runs the session's access-token request on the IO dispatcher so suspending callers don't block.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WnSteamSession.fetchPicsAccessTokens(corruptAppIds: List<Int>): String {
    return withContext(Dispatchers.IO) {
        // The second list is always empty.
        getPicsAccessTokens(corruptAppIds, emptyList())
    }
}
