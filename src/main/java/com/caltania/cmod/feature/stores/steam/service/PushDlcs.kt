package com.caltania.cmod.feature.stores.steam.service

import timber.log.Timber

/** Pushes the app's DLC list to libsteamclient; returns false if the push threw. */
@Suppress("TooGenericExceptionCaught")
internal suspend fun pushDlcs(appId: Int): Boolean = try {
    SteamService.pushAppDlcsToLibSteamClient(appId)
    true
} catch (e: Throwable) {
    Timber.w(e, "prepareLibSteamClientForLaunch: DLC push failed for app $appId")
    false
}
