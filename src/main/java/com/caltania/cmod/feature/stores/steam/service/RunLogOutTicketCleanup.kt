package com.caltania.cmod.feature.stores.steam.service

import timber.log.Timber

// Wipe the encrypted-app-ticket disk cache on logout.
internal suspend fun runLogOutTicketCleanup(svc: SteamService) {
    // A failure is only logged, so logout continues even when clearing throws.
    try {
        svc.encryptedAppTicketDao.deleteAll()
    } catch (e: Throwable) {
        Timber.w(e, "Failed to clear encrypted-app-ticket cache on logout")
    }
}
