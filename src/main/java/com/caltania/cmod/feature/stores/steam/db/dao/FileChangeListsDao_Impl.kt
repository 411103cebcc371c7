/*
 * Persists one file change list per app in app_file_change_lists and reads it back through Room's
 * connection API. insert hands the entity to an INSERT OR REPLACE adapter built in init,
 * getByAppId binds the id and maps at most the first matching row, and deleteAll empties the
 * table. Writes run in a transaction on a writable connection, reads on a read-only one, and each
 * prepared statement is closed in a finally block.
 */
package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.caltania.cmod.feature.stores.steam.data.FileChangeLists
import kotlin.reflect.KClass

/**
 * Room DAO for the `app_file_change_lists` table, keyed on `appId`.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class FileChangeListsDao_Impl(
  __db: RoomDatabase,
) : FileChangeListsDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call.
   */
  private val __insertAdapterOfFileChangeLists: EntityInsertAdapter<FileChangeLists>

  init {
    this.__db = __db
    this.__insertAdapterOfFileChangeLists = object : EntityInsertAdapter<FileChangeLists>() {
      // OR REPLACE: a new list for an app replaces the stored one.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `app_file_change_lists` (`appId`,`userFileInfo`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FileChangeLists) {
        val _tmpAppId: Int? = entity.appId
        // A null appId is bound as SQL NULL rather than as a number.
        if (_tmpAppId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpAppId.toLong())
        }
        // userFileInfo is bound as plain text, with no converter in between.
        statement.bindText(2, entity.userFileInfo)
      }
    }
  }

  public override suspend fun insert(fileChangeList: FileChangeLists): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFileChangeLists.insert(_connection, fileChangeList)
  }

  public override suspend fun getByAppId(appId: Int): FileChangeLists? {
    val _sql: String = "SELECT * FROM app_file_change_lists WHERE appId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, appId.toLong())
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
        val _columnIndexOfUserFileInfo: Int = getColumnIndexOrThrow(_stmt, "userFileInfo")
        val _result: FileChangeLists?
        if (_stmt.step()) {
          // A NULL appId column reads back as a null Int, mirroring how insert binds it.
          val _tmpAppId: Int? =
              if (_stmt.isNull(_columnIndexOfAppId)) null else _stmt.getLong(_columnIndexOfAppId).toInt()
          _result = FileChangeLists(_tmpAppId, _stmt.getText(_columnIndexOfUserFileInfo))
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE from app_file_change_lists"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the DELETE; it produces no result row.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
