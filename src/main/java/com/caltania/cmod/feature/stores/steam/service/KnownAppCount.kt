/*
 * Counts stored Steam app ids, logging any failure and returning zero instead of throwing to the
 * caller.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.db.PluviaDatabase
import timber.log.Timber

internal suspend fun knownAppCount(database: PluviaDatabase): Int {
    return try {
        database.steamAppDao().getAllAppIds().size
    } catch (error: Throwable) {
        Timber.e(error, "Failed to load Steam app ids for startup metadata repair gate")
        0
    }
}
