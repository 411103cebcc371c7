/*
 * Wraps the table wipe in one Room transaction, so a failure partway rolls back.
 */
package com.caltania.cmod.feature.stores.steam.service

import androidx.room.withTransaction

suspend fun clearDatabase(service: SteamService) {
        service.db.withTransaction {
            clearDatabaseTransaction(service)
        }
    }
