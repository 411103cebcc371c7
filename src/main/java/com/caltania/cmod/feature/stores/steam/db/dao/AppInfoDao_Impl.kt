/*
 * Runs the four AppInfoDao calls against SQLite. insert writes through a prepared replace adapter
 * inside a write transaction; the two reads and the delete each prepare their own statement and
 * close it in a finally block, even when binding or reading throws. The depot id lists cross to
 * and from the table through LicenseConverter as comma-separated text, so a row holding "10,20"
 * reads back as [10, 20] and an empty column as an empty list.
 */
package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.caltania.cmod.feature.stores.steam.data.AppInfo
import com.caltania.cmod.feature.stores.steam.db.converters.LicenseConverter
import kotlin.reflect.KClass

/**
 * Room DAO for the `app_info` table, keyed on `id`.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppInfoDao_Impl(
  __db: RoomDatabase,
) : AppInfoDao {
  private val __db: RoomDatabase

  /**
   * Stores the two depot id lists as text columns.
   */
  private val __licenseConverter: LicenseConverter = LicenseConverter()

  private val __insertAdapterOfAppInfo: EntityInsertAdapter<AppInfo>

  init {
    this.__db = __db
    // Built once here and reused by every insert, so the INSERT text is prepared from one place.
    this.__insertAdapterOfAppInfo = object : EntityInsertAdapter<AppInfo>() {
      // OR REPLACE: a new record for an app replaces the stored one.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `app_info` (`id`,`is_downloaded`,`downloaded_depots`,`dlc_depots`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppInfo) {
        statement.bindLong(1, entity.id.toLong())
        // is_downloaded is kept as 1 or 0: getAllInstalledAppIds filters on exactly 1, and
        // getInstalledApp reads any non-zero value as true.
        statement.bindLong(2, if (entity.isDownloaded) 1L else 0L)
        statement.bindText(3, __licenseConverter.fromIntList(entity.downloadedDepots))
        statement.bindText(4, __licenseConverter.fromIntList(entity.dlcDepots))
      }
    }
  }

  /**
   * Not read-only and in a transaction, so the replace of an existing row with the same id is
   * applied as one write.
   */
  public override suspend fun insert(appInfo: AppInfo): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfAppInfo.insert(_connection, appInfo)
  }

  public override suspend fun getInstalledApp(appId: Int): AppInfo? {
    val _sql: String = "SELECT * FROM app_info WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, appId.toLong())
        // Indexes are looked up by name, so a table lacking one of these four columns throws here
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsDownloaded: Int = getColumnIndexOrThrow(_stmt, "is_downloaded")
        val _columnIndexOfDownloadedDepots: Int = getColumnIndexOrThrow(_stmt, "downloaded_depots")
        val _columnIndexOfDlcDepots: Int = getColumnIndexOrThrow(_stmt, "dlc_depots")
        val _result: AppInfo?
        if (_stmt.step()) {
          _result = AppInfo(
            _stmt.getLong(_columnIndexOfId).toInt(),
            _stmt.getLong(_columnIndexOfIsDownloaded) != 0L,
            __licenseConverter.toIntList(_stmt.getText(_columnIndexOfDownloadedDepots)),
            __licenseConverter.toIntList(_stmt.getText(_columnIndexOfDlcDepots)),
          )
        } else {
          // No row has this id, e.g. the app was never queued or deleteApp already removed it.
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllInstalledAppIds(): List<Int> {
    val _sql: String = "SELECT id FROM app_info WHERE is_downloaded = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          // Column 0 is id, the only column selected; an empty table or no finished download gives
          // an empty list.
          _result.add(_stmt.getLong(0).toInt())
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteApp(appId: Int) {
    val _sql: String = "DELETE FROM app_info WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, appId.toLong())
        // The step result is ignored: an id with no row deletes nothing and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty: the one converter this class uses is the LicenseConverter it builds itself.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
