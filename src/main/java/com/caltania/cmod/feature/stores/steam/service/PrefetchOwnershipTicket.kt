package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.CompletableDeferred
import timber.log.Timber

/**
 * Asks the current session to prepare the app and its DLCs; resolves to false
 * when there is no session or preparation did not succeed.
 */
internal suspend fun prefetchOwnershipTicket(appId: Int, dlcAppIds: IntArray): Boolean {
    val deferred = CompletableDeferred<Boolean>()
    val session: WnSteamSession? = SteamService.withWnSession { it }
    if (session == null) {
        // With no session, resolve false at once so the await below returns without suspending.
        deferred.complete(false)
    } else {
        session.prepareApp(appId, dlcAppIds) { ok, error ->
            if (!ok) Timber.d("prepareApp(app=$appId) → not ok: ${error ?: "no error"}")
            // Only this callback completes the deferred, so the await below suspends until
            // prepareApp reports back.
            deferred.complete(ok)
        }
    }
    return deferred.await()
}
