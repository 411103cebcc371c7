package com.caltania.cmod.feature.stores.steam.service

import timber.log.Timber

/**
 * Wipes the local Steam caches (encrypted-app tickets, the steam_app catalog and
 * the licenses table) on an account switch. Each step runs on its own, so a
 * failure is only logged and the remaining caches are still cleared.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun clearAccountSwitchCaches(service: SteamService) {
    // Each delete runs in its own runCatching, so a failure is only logged and the steam_app and
    // license tables are still cleared.
    runCatching { service.encryptedAppTicketDao.deleteAll() }
        .onFailure { Timber.w(it, "Failed to clear encrypted-app-ticket cache on account switch") }
    runCatching { service.db.steamAppDao().deleteAll() }
        .onFailure { Timber.w(it, "Failed to clear steam_app catalog on account switch") }
    runCatching { service.licenseDao.deleteAll() }
        .onFailure { Timber.w(it, "Failed to clear steam_license on account switch") }
}
