/*
 * Refreshes the Steam friends list every thirty seconds until the calling coroutine is cancelled,
 * starting only when logged in with chat enabled.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.State
import com.caltania.cmod.feature.stores.steam.service.SteamService
import kotlinx.coroutines.delay

internal suspend fun friendsRefreshLoop(
    isLoggedIn: State<Boolean>,
    chatServiceEnabled: State<Boolean>,
) {
    if (!isLoggedIn.value || !chatServiceEnabled.value) return
    while (true) {
        // Errors are discarded, and a null service instance skips that round.
        runCatching {
            SteamService.instance?.refreshFriends()
        }
        delay(30_000L)
    }
}
