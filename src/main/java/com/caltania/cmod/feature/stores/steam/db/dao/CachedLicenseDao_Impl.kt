package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.caltania.cmod.feature.stores.steam.data.CachedLicense
import kotlin.reflect.KClass

/**
 * Room DAO for the `cached_license` table.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class CachedLicenseDao_Impl(
  __db: RoomDatabase,
) : CachedLicenseDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCachedLicense: EntityInsertAdapter<CachedLicense>

  init {
    this.__db = __db
    this.__insertAdapterOfCachedLicense = object : EntityInsertAdapter<CachedLicense>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new row id. OR ABORT: storing
      // a row under a taken id fails instead of replacing it.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `cached_license` (`id`,`license_json`) VALUES (nullif(?, 0),?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedLicense) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.licenseJson)
      }
    }
  }

  public override suspend fun insertAll(licenses: List<CachedLicense>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedLicense.insert(_connection, licenses)
  }

  public override suspend fun getAll(): List<CachedLicense> {
    val _sql: String = "SELECT * FROM cached_license"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLicenseJson: Int = getColumnIndexOrThrow(_stmt, "license_json")
        val _result: MutableList<CachedLicense> = mutableListOf()
        while (_stmt.step()) {
          _result.add(CachedLicense(_stmt.getLong(_columnIndexOfId).toInt(), _stmt.getText(_columnIndexOfLicenseJson)))
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM cached_license"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
