/*
 * Declares suspending operations to insert, delete, and look up by app id EncryptedAppTicket
 * records, including deleting every record.
 */
package com.caltania.cmod.feature.stores.steam.db.dao

import com.caltania.cmod.feature.stores.steam.data.EncryptedAppTicket

interface EncryptedAppTicketDao {
    suspend fun insert(ticket: EncryptedAppTicket)

    suspend fun delete(ticket: EncryptedAppTicket)

    suspend fun deleteByAppId(appId: Int)

    suspend fun deleteAll()

    suspend fun getByAppId(appId: Int): EncryptedAppTicket?
}
