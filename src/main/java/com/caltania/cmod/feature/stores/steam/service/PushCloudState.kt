package com.caltania.cmod.feature.stores.steam.service

import timber.log.Timber

/**
 * Pushes the app's cloud state to libsteamclient; returns false if the push threw.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun pushCloudState(appId: Int): Boolean = try {
    SteamService.pushCloudStateToLibSteamClient(appId)
    true
} catch (e: Throwable) {
    Timber.w(e, "prepareLibSteamClientForLaunch: cloud state push failed for app $appId")
    false
}
