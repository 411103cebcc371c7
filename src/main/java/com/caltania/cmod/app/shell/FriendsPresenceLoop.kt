/*
 * Polls Steam friend presence every five seconds until the calling coroutine is cancelled, but
 * only when logged in, the drawer is open and chat is enabled.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.State
import com.caltania.cmod.feature.stores.steam.service.SteamService
import kotlinx.coroutines.delay

internal suspend fun friendsPresenceLoop(
    friendsDrawerOpen: Boolean,
    isLoggedIn: State<Boolean>,
    chatServiceEnabled: State<Boolean>,
) {
    // All three conditions are read once on entry, so a later change does not stop a running loop.
    if (!isLoggedIn.value || !friendsDrawerOpen || !chatServiceEnabled.value) return
    while (true) {
        runCatching {
            SteamService.instance?.syncFriendsPresence()
        }
        delay(5_000L)
    }
}
