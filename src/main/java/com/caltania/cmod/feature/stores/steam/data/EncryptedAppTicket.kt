package com.caltania.cmod.feature.stores.steam.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** The encrypted app ticket Steam issued for an app, one per app (table encrypted_app_ticket). */
@Entity(tableName = "encrypted_app_ticket")
data class EncryptedAppTicket(
    @PrimaryKey @ColumnInfo("app_id") val appId: Int,
    @ColumnInfo("result") val result: Int,
    @ColumnInfo("ticket_version_no") val ticketVersionNo: Int,
    @ColumnInfo("crc_encrypted_ticket") val crcEncryptedTicket: Int,
    @ColumnInfo("cb_encrypted_user_data") val cbEncryptedUserData: Int,
    @ColumnInfo("cb_encrypted_app_ownership_ticket") val cbEncryptedAppOwnershipTicket: Int,
    @ColumnInfo("encrypted_ticket") val encryptedTicket: ByteArray,
    @ColumnInfo("timestamp") val timestamp: Long,
)
