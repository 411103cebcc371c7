package com.caltania.cmod.feature.stores.steam.service

import timber.log.Timber

/**
 * Pushes the app's installed depots to libsteamclient; returns false if the push threw.
 */
@Suppress("TooGenericExceptionCaught")
internal fun pushDepots(appId: Int): Boolean = try {
    SteamService.pushAppInstalledDepotsToLibSteamClient(appId)
    true
} catch (e: Throwable) {
    Timber.w(e, "prepareLibSteamClientForLaunch: depots push failed for app $appId")
    false
}
