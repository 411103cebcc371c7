package com.caltania.cmod.feature.stores.steam.service

import kotlinx.coroutines.launch

/** Fetches the user's owned games and queues any missing from local DB. */
fun requestSync() {
    // Returns at once; the enqueued count is discarded.
    SteamService.instance?.scope?.launch {
        SteamService.refreshOwnedGamesFromServer()
    }
}
