/*
 * Deletes all change-number and file-change-list rows in one Room transaction, so both clear
 * together or neither does.
 */
package com.caltania.cmod.feature.stores.steam.service

import androidx.room.withTransaction
import timber.log.Timber

suspend fun clearCloudSyncCaches(svc: SteamService) {
    svc.db.withTransaction {
        svc.changeNumbersDao.deleteAll()
        svc.fileChangeListsDao.deleteAll()
    }
    Timber.i("Cleared cloud sync caches (change numbers + file lists)")
}
