/*
 * Persists DownloadingAppInfo in the table downloading_app_info, where each row holds an appId and
 * its DLC app ids. The list of ids is kept in one text column. LicenseConverter.fromIntList
 * encodes the list on write and toIntList decodes it on read, so both directions must stay in
 * step. Insert uses an insert-or-replace adapter built in init, while lookup and deletes prepare
 * their SQL on each call. Writes run in a transaction, and the lookup runs read-only.
 */
package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.caltania.cmod.feature.stores.steam.data.DownloadingAppInfo
import com.caltania.cmod.feature.stores.steam.db.converters.LicenseConverter
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class DownloadingAppInfoDao_Impl(
  __db: RoomDatabase,
) : DownloadingAppInfoDao {
  private val __db: RoomDatabase

  /**
   * A single instance is shared by the insert adapter and getDownloadingApp, so one encoding is
   * used for both writing and reading.
   */
  private val __licenseConverter: LicenseConverter = LicenseConverter()

  private val __insertAdapterOfDownloadingAppInfo: EntityInsertAdapter<DownloadingAppInfo>

  init {
    this.__db = __db
    this.__insertAdapterOfDownloadingAppInfo = object : EntityInsertAdapter<DownloadingAppInfo>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `downloading_app_info` (`appId`,`dlcAppIds`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadingAppInfo) {
        // This entity's appId is non-nullable, so it is bound with no NULL branch.
        statement.bindLong(1, entity.appId.toLong())
        // The list is turned into one string before binding; the stored text is whatever the
        // converter produces.
        val _tmp: String = __licenseConverter.fromIntList(entity.dlcAppIds)
        statement.bindText(2, _tmp)
      }
    }
  }

  public override suspend fun insert(appInfo: DownloadingAppInfo): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfDownloadingAppInfo.insert(_connection, appInfo)
  }

  public override suspend fun getDownloadingApp(appId: Int): DownloadingAppInfo? {
    val _sql: String = "SELECT * FROM downloading_app_info WHERE appId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, appId.toLong())
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
        val _columnIndexOfDlcAppIds: Int = getColumnIndexOrThrow(_stmt, "dlcAppIds")
        val _result: DownloadingAppInfo?
        if (_stmt.step()) {
          val _tmpAppId: Int
          // The column is read with no null check because the entity's appId cannot be null.
          _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
          val _tmpDlcAppIds: List<Int>
          val _tmp: String
          // getText reads the encoded list, and toIntList rebuilds the List<Int> from it.
          _tmp = _stmt.getText(_columnIndexOfDlcAppIds)
          _tmpDlcAppIds = __licenseConverter.toIntList(_tmp)
          _result = DownloadingAppInfo(_tmpAppId,_tmpDlcAppIds)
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
   * If the appId has no row, the statement completes and changes nothing.
   */
  public override suspend fun deleteApp(appId: Int) {
    val _sql: String = "DELETE from downloading_app_info WHERE appId = ?"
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
   * Removes every row but keeps the table itself.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE from downloading_app_info"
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
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
