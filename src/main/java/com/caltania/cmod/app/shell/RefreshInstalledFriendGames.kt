/*
 * Gathers the game app ids of friends, checks which are installed and publishes that set into the
 * given state.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshInstalledFriendGames(
    friends: State<List<SteamFriendEntry>>,
    installedFriendGameIds: MutableState<Set<Int>>,
) {
    val ids =
        friends
            .value
            .map { it.gameAppId }
            .filter { it > 0 }
            .distinct()
    // Install checks run on the IO dispatcher, and the state write resumes on the caller's
    // context.
    val installed = withContext(Dispatchers.IO) { filterInstalledAppIds(ids) }
    installedFriendGameIds.value = installed
}
