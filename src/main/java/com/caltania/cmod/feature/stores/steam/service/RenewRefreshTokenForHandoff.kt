package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

/**
 * Asks the session for a new refresh token and stores it.
 *
 * Returns true if a new token was stored, false if there is no session,
 * no stored token or steam id, or no new token came back.
 */
fun CoroutineScope.renewRefreshTokenForHandoff(): Boolean {
    val session = SteamService.wnSession ?: return false
    val current = PrefManager.refreshToken
    val sid = PrefManager.steamUserSteamId64
    // Renewal needs both a stored token and a nonzero steam id.
    if (current.isEmpty() || sid == 0L) {
        return false
    }
    // A thrown error is logged and treated like an empty result, so the stored token stays
    // unchanged.
    val fresh = runCatching {
        session.renewRefreshToken(current, sid, 15000)
    }.onFailure { Timber.w(it, "renewRefreshToken threw") }
        .getOrNull()
    if (fresh.isNullOrEmpty()) {
        Timber.w("renewRefreshTokenForHandoff: no new token returned")
        return false
    }
    PrefManager.refreshToken = fresh
    // Logs only token lengths, never the token text.
    Timber.i("renewRefreshTokenForHandoff: token rotated (len ${current.length} -> ${fresh.length})")
    return true
}
