/*
 * Polls the session every second for up to 35 seconds and, if it never reaches state 3, reports a
 * logon failure and emits a failed LogonEnded event.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.feature.stores.steam.enums.LoginResult
import com.caltania.cmod.feature.stores.steam.events.SteamEvent
import com.caltania.cmod.feature.stores.steam.wnsteam.WnAuthResult
import com.caltania.cmod.feature.stores.steam.wnsteam.WnLibSteamClient
import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamSession
import kotlinx.coroutines.delay
import timber.log.Timber

internal suspend fun logonTimeoutWatch(session: WnSteamSession, result: WnAuthResult) {
    repeat(35) {
        if (session.state() == 3) return
        delay(1000)
    }
    // Rechecks after the final delay; a session no longer held in SteamService.wnSession is stale,
    // so no failure is reported.
    if (session.state() == 3 || SteamService.wnSession !== session) return
    Timber.w("WnSteam CM logon never reached LoggedOn")
    WnLibSteamClient.reportLogonFailure(6, true)
    PluviaApp.events.emit(
        SteamEvent.LogonEnded(
            result.accountName,
            LoginResult.Failed,
            "Steam logon timed out",
        ),
    )
}
