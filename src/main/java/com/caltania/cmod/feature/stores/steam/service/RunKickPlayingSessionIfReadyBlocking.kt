/*
 * Delegates to SteamService.kickPlayingSessionIfReady and returns its result unchanged.
 */
package com.caltania.cmod.feature.stores.steam.service

internal suspend fun runKickPlayingSessionIfReadyBlocking(onlyGame: Boolean): Boolean =
    SteamService.kickPlayingSessionIfReady(onlyGame)
