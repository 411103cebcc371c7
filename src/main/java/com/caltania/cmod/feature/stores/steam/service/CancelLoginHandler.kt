/*
 * Completion handler that cancels the session's pending login whenever it is invoked, whatever the
 * cause.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.CompletionHandler

internal class CancelLoginHandler(private val session: WnSteamSession) : CompletionHandler {
    override fun invoke(cause: Throwable?) {
        session.cancelLogin()
    }
}
