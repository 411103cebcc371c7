package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.enums.EOSType
import timber.log.Timber

/**
 * Returns true once the kick is dispatched. No session, any state other than 3, or any throwable
 * returns false.
 */
internal suspend fun runKickPlayingSessionIfReady(onlyGame: Boolean): Boolean {
    return try {
        val sess = SteamService.wnSession ?: return false
        // Only act when the session is in state 3.
        if (sess.state() != 3) return false
        // Fire-and-forget: no waiting for the kick to take effect.
        sess.markPlayingBlocked()
        sess.kickPlayingSession(onlyGame)
        // Report an empty games-played list.
        sess.notifyGamesPlayed("[]", EOSType.AndroidUnknown.code())
        // Set without waiting for the session to confirm the block.
        SteamService.instance?._isPlayingBlocked?.value = true
        Timber.i("kickPlayingSessionIfReady: dispatched (onlyGame=$onlyGame) + cleared games-played")
        true
    } catch (e: Throwable) {
        Timber.w(e, "kickPlayingSessionIfReady failed")
        false
    }
}
