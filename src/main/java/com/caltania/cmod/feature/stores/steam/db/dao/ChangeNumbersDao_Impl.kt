/*
 * Stores and reads ChangeNumbers rows in the SQLite table app_change_numbers, where each row pairs
 * an appId with a change number. Three statement adapters are built once in init and serve the
 * entity-based methods: insert-or-replace, delete by appId, and update keyed on appId. The
 * id-based queries prepare their SQL on each call and close the statement in a finally block.
 * Writes run through performSuspending as non-read-only and inside a transaction, while reads run
 * read-only without one. Both columns are nullable on the way in and on the way out.
 */
package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.caltania.cmod.feature.stores.steam.data.ChangeNumbers
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ChangeNumbersDao_Impl(
  __db: RoomDatabase,
) : ChangeNumbersDao {
  /**
   * Shared by every adapter and query here; each operation gets its connection from this database
   * through performSuspending.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfChangeNumbers: EntityInsertAdapter<ChangeNumbers>

  private val __deleteAdapterOfChangeNumbers: EntityDeleteOrUpdateAdapter<ChangeNumbers>

  private val __updateAdapterOfChangeNumbers: EntityDeleteOrUpdateAdapter<ChangeNumbers>

  init {
    this.__db = __db
    // Because of OR REPLACE, a row that conflicts on a unique constraint is replaced instead of
    // failing, so insert and insertAll act as upserts.
    this.__insertAdapterOfChangeNumbers = object : EntityInsertAdapter<ChangeNumbers>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `app_change_numbers` (`appId`,`changeNumber`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChangeNumbers) {
        // A null field binds as SQL NULL, and an Int appId is widened to Long because SQLite
        // stores integers as 64-bit values.
        val _tmpAppId: Int? = entity.appId
        if (_tmpAppId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpAppId.toLong())
        }
        val _tmpChangeNumber: Long? = entity.changeNumber
        if (_tmpChangeNumber == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpChangeNumber)
        }
      }
    }
    // Matches on appId only, so the entity's changeNumber is ignored; a null appId binds NULL, and
    // `appId = NULL` matches no row in SQL.
    this.__deleteAdapterOfChangeNumbers = object : EntityDeleteOrUpdateAdapter<ChangeNumbers>() {
      protected override fun createQuery(): String =
          "DELETE FROM `app_change_numbers` WHERE `appId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ChangeNumbers) {
        val _tmpAppId: Int? = entity.appId
        if (_tmpAppId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpAppId.toLong())
        }
      }
    }
    // The third placeholder is the WHERE key, so the row whose appId equals the entity's appId is
    // rewritten with the same key; if no row has that appId, nothing changes.
    this.__updateAdapterOfChangeNumbers = object : EntityDeleteOrUpdateAdapter<ChangeNumbers>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `app_change_numbers` SET `appId` = ?,`changeNumber` = ? WHERE `appId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ChangeNumbers) {
        val _tmpAppId: Int? = entity.appId
        if (_tmpAppId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpAppId.toLong())
        }
        val _tmpChangeNumber: Long? = entity.changeNumber
        if (_tmpChangeNumber == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpChangeNumber)
        }
        // The appId is bound a second time because the UPDATE uses it both in SET and in WHERE.
        val _tmpAppId_1: Int? = entity.appId
        if (_tmpAppId_1 == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpAppId_1.toLong())
        }
      }
    }
  }

  public override suspend fun insert(changeNumber: ChangeNumbers): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfChangeNumbers.insert(_connection, changeNumber)
  }

  /**
   * The whole list is written inside one transaction, so a failure partway through rolls back the
   * rows already inserted.
   */
  public override suspend fun insertAll(changeNumbers: List<ChangeNumbers>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChangeNumbers.insert(_connection, changeNumbers)
  }

  public override suspend fun delete(changeNumber: ChangeNumbers): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfChangeNumbers.handle(_connection, changeNumber)
  }

  public override suspend fun update(changeNumber: ChangeNumbers): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfChangeNumbers.handle(_connection, changeNumber)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun insert(appId: Int, changeNumber: Long) {
    performInTransactionSuspending(__db, {
      // The super@ qualifier calls the interface's default body; a plain call would reach this
      // override and recurse without end.
      super@ChangeNumbersDao_Impl.insert(appId, changeNumber)
    })
  }

  public override suspend fun getByAppId(appId: Int): ChangeNumbers? {
    val _sql: String = "SELECT * FROM app_change_numbers WHERE appId = ?"
    // If no row matches, step() returns false and the result is null; if several rows matched,
    // only the first would be read.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, appId.toLong())
        // Column positions are looked up by name because the query uses SELECT *; a missing column
        // throws here instead of returning wrong data.
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
        val _columnIndexOfChangeNumber: Int = getColumnIndexOrThrow(_stmt, "changeNumber")
        val _result: ChangeNumbers?
        if (_stmt.step()) {
          val _tmpAppId: Int?
          if (_stmt.isNull(_columnIndexOfAppId)) {
            _tmpAppId = null
          } else {
            // The stored value is a 64-bit integer and is narrowed to Int to fit the entity's
            // appId field.
            _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
          }
          val _tmpChangeNumber: Long?
          if (_stmt.isNull(_columnIndexOfChangeNumber)) {
            _tmpChangeNumber = null
          } else {
            _tmpChangeNumber = _stmt.getLong(_columnIndexOfChangeNumber)
          }
          _result = ChangeNumbers(_tmpAppId,_tmpChangeNumber)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every row with no ordering clause, so the order of the list is up to SQLite; an empty
   * table gives an empty list.
   */
  public override suspend fun getAll(): List<ChangeNumbers> {
    val _sql: String = "SELECT * FROM app_change_numbers"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
        val _columnIndexOfChangeNumber: Int = getColumnIndexOrThrow(_stmt, "changeNumber")
        val _result: MutableList<ChangeNumbers> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChangeNumbers
          val _tmpAppId: Int?
          if (_stmt.isNull(_columnIndexOfAppId)) {
            _tmpAppId = null
          } else {
            _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
          }
          val _tmpChangeNumber: Long?
          if (_stmt.isNull(_columnIndexOfChangeNumber)) {
            _tmpChangeNumber = null
          } else {
            _tmpChangeNumber = _stmt.getLong(_columnIndexOfChangeNumber)
          }
          _item = ChangeNumbers(_tmpAppId,_tmpChangeNumber)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * If the appId has no row, the statement completes and changes nothing.
   */
  public override suspend fun deleteByAppId(appId: Int) {
    val _sql: String = "DELETE FROM app_change_numbers WHERE appId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, appId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only changeNumber changes, and no row is created when the appId is absent; the new value fills
   * placeholder 1 and the key fills placeholder 2, matching the SQL order.
   */
  public override suspend fun updateChangeNumber(appId: Int, newChangeNumber: Long) {
    val _sql: String = "UPDATE app_change_numbers SET changeNumber = ? WHERE appId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, newChangeNumber)
        _argIndex = 2
        _stmt.bindLong(_argIndex, appId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row but keeps the table itself.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE from app_change_numbers"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empty because both columns map straight to integer values with no type converter.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
