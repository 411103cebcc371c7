package com.caltania.cmod.feature.stores.epic.service

import android.content.Context
import com.caltania.cmod.app.db.PluviaDatabase
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import timber.log.Timber

/** Looks the game up in the Epic service cache first, then falls back to the database. */
suspend fun getEpicGame(
    context: Context,
    appId: Int,
): EpicGame? {
    // A cached game wins. The database is read only on a cache miss.
    EpicService.getEpicGameOf(appId)?.let { return it }
    // A database error is logged and returned as null, the same as not found.
    return runCatching {
        PluviaDatabase.getInstance(context.applicationContext).epicGameDao().getById(appId)
    }
        .onFailure { Timber.tag("Epic").w(it, "[Cloud Saves] Failed to load Epic game $appId from database") }
        .getOrNull()
}
