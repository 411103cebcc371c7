package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.data.PICSRequest
import timber.log.Timber

/**
 * Fetches the user's owned games from the Steam server and enqueues PICS
 * info requests for any app IDs that are missing from the local database.
 *
 * @return The number of new app IDs that were enqueued for PICS info fetch.
 */
internal suspend fun refreshOwnedGamesFromServer(): Int {
    // Any missing service, friends handle or user ID means no fetch is made and zero is reported.
    val service = SteamService.instance ?: return 0
    val friends = service._unifiedFriends ?: return 0
    val steamID = SteamService.userSteamId ?: return 0
    return try {
        val ownedGames = friends.getOwnedGames(steamID.convertToUInt64())
        val remoteAppIds = ownedGames.map { it.appId }.filter { it > 0 }.toSet()
        if (remoteAppIds.isEmpty()) return 0

        val localAppIds = service.appDao.getAllAppIds().toSet()
        val missingAppIds = remoteAppIds - localAppIds

        if (missingAppIds.isNotEmpty()) {
            // Requests go out in batches of at most 256; e.g. 600 missing IDs become sends of 256,
            // 256 and 88.
            missingAppIds.chunked(256).forEach { chunk ->
                service.appPicsChannel.send(chunk.map { PICSRequest(it) })
            }
        }
        missingAppIds.size
    } catch (e: Throwable) {
        // Any failure is logged and counted as zero new IDs.
        Timber.tag("SteamService").e(e, "Failed to refresh owned games from server")
        0
    }
}
