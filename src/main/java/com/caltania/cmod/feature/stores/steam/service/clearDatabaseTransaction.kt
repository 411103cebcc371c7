/*
 * Deletes all rows from the license, encrypted app ticket, downloading-app info and Steam app
 * tables, in that order.
 */
package com.caltania.cmod.feature.stores.steam.service

internal suspend fun clearDatabaseTransaction(service: SteamService) {
    service.licenseDao.deleteAll()
    service.encryptedAppTicketDao.deleteAll()
    service.downloadingAppInfoDao.deleteAll()
    service.db.steamAppDao().deleteAll()
}
