/*
 * Stores, reads and deletes encrypted app tickets, at most one per app since app_id is the key.
 * Writes go through two adapters built once in init, one for the replacing insert and one for
 * deleting by entity, and each write runs in a transaction. The query methods prepare their own
 * statement and close it in a finally block. All numeric fields are bound as Long and read back
 * with toInt, and the ticket bytes travel unchanged as a blob.
 */
package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.caltania.cmod.feature.stores.steam.data.EncryptedAppTicket
import kotlin.reflect.KClass

/**
 * Room DAO for the `encrypted_app_ticket` table, one row per `app_id`.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class EncryptedAppTicketDao_Impl(
  __db: RoomDatabase,
) : EncryptedAppTicketDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfEncryptedAppTicket: EntityInsertAdapter<EncryptedAppTicket>

  private val __deleteAdapterOfEncryptedAppTicket: EntityDeleteOrUpdateAdapter<EncryptedAppTicket>

  init {
    // Both adapters are built here once and reused on every call, not rebuilt per insert or
    // delete.
    this.__db = __db
    this.__insertAdapterOfEncryptedAppTicket = object : EntityInsertAdapter<EncryptedAppTicket>() {
      // OR REPLACE: a new ticket for an app replaces the stored one.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `encrypted_app_ticket` (`app_id`,`result`,`ticket_version_no`,`crc_encrypted_ticket`,`cb_encrypted_user_data`,`cb_encrypted_app_ownership_ticket`,`encrypted_ticket`,`timestamp`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EncryptedAppTicket) {
        // Int fields are widened to Long for binding and narrowed back with toInt on read, which
        // gives back every Int value, e.g. a crcEncryptedTicket of -5 binds as -5L and reads back
        // as -5.
        statement.bindLong(1, entity.appId.toLong())
        statement.bindLong(2, entity.result.toLong())
        statement.bindLong(3, entity.ticketVersionNo.toLong())
        statement.bindLong(4, entity.crcEncryptedTicket.toLong())
        statement.bindLong(5, entity.cbEncryptedUserData.toLong())
        statement.bindLong(6, entity.cbEncryptedAppOwnershipTicket.toLong())
        // The ticket bytes go in as a blob and come back from getBlob as a byte array, with no
        // converter.
        statement.bindBlob(7, entity.encryptedTicket)
        // Already a Long, so it binds without widening.
        statement.bindLong(8, entity.timestamp)
      }
    }
    // Only app_id is bound, so any ticket object with the same appId deletes the stored row,
    // whatever its other fields hold.
    this.__deleteAdapterOfEncryptedAppTicket = object : EntityDeleteOrUpdateAdapter<EncryptedAppTicket>() {
      protected override fun createQuery(): String =
          "DELETE FROM `encrypted_app_ticket` WHERE `app_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: EncryptedAppTicket) {
        statement.bindLong(1, entity.appId.toLong())
      }
    }
  }

  /**
   * Not read-only and in a transaction; a ticket for an app that already has one replaces it.
   */
  public override suspend fun insert(ticket: EncryptedAppTicket): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfEncryptedAppTicket.insert(_connection, ticket)
  }

  /**
   * handle runs the DELETE for this ticket's appId; when no row matches, nothing is removed.
   */
  public override suspend fun delete(ticket: EncryptedAppTicket): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfEncryptedAppTicket.handle(_connection, ticket)
  }

  /**
   * Same effect as delete, but needs only the id, not a full ticket.
   */
  public override suspend fun deleteByAppId(appId: Int) {
    val _sql: String = "DELETE FROM encrypted_app_ticket WHERE app_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, appId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the tickets of every app in one statement.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM encrypted_app_ticket"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByAppId(appId: Int): EncryptedAppTicket? {
    val _sql: String = "SELECT * FROM encrypted_app_ticket WHERE app_id = ?"
    // Read-only and outside a transaction, since this only selects.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, appId.toLong())
        // Indexes are looked up by name, so a table lacking any of these eight columns throws
        // here, and the finally block still closes the statement.
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "app_id")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfTicketVersionNo: Int = getColumnIndexOrThrow(_stmt, "ticket_version_no")
        val _columnIndexOfCrcEncryptedTicket: Int = getColumnIndexOrThrow(_stmt, "crc_encrypted_ticket")
        val _columnIndexOfCbEncryptedUserData: Int = getColumnIndexOrThrow(_stmt, "cb_encrypted_user_data")
        val _columnIndexOfCbEncryptedAppOwnershipTicket: Int = getColumnIndexOrThrow(_stmt, "cb_encrypted_app_ownership_ticket")
        val _columnIndexOfEncryptedTicket: Int = getColumnIndexOrThrow(_stmt, "encrypted_ticket")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: EncryptedAppTicket?
        if (_stmt.step()) {
          // Only the first row is read; app_id is the key, so there is at most one.
          _result = EncryptedAppTicket(
            appId = _stmt.getLong(_columnIndexOfAppId).toInt(),
            result = _stmt.getLong(_columnIndexOfResult).toInt(),
            ticketVersionNo = _stmt.getLong(_columnIndexOfTicketVersionNo).toInt(),
            crcEncryptedTicket = _stmt.getLong(_columnIndexOfCrcEncryptedTicket).toInt(),
            cbEncryptedUserData = _stmt.getLong(_columnIndexOfCbEncryptedUserData).toInt(),
            cbEncryptedAppOwnershipTicket = _stmt.getLong(_columnIndexOfCbEncryptedAppOwnershipTicket).toInt(),
            encryptedTicket = _stmt.getBlob(_columnIndexOfEncryptedTicket),
            timestamp = _stmt.getLong(_columnIndexOfTimestamp),
          )
        } else {
          // No ticket is stored for this app.
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty: every column binds as an Int, Long or blob directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
