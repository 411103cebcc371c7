/*
 * Cancellation callback that stops the WN session's download whatever the cause.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.CoroutineScope

internal class CancelWnDownload(
    private val scope: CoroutineScope,
    private val session: WnSteamSession,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Any exception thrown by the cancel call is swallowed.
        runCatching { session.cancelDownload() }
    }
}
