/*
 * Provides a handler that disconnects the given session each time it is invoked, whatever cause it
 * receives.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession

internal class DisconnectOnCancel(private val session: WnSteamSession) :
    (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        session.disconnect()
    }
}
