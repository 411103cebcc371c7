/*
 * Persists Steam licences in steam_license and edits their id lists through Room's connection API.
 * insertAll writes whole licences with an INSERT OR REPLACE adapter built in init; updateApps and
 * updateDepots rewrite one list column of one package through updateIdList; countLicensesForApp
 * searches each row's app list text; deleteAll empties the table. The insert, the two updates and
 * the count all depend on the same LicenseConverter text form. Writes run in a transaction on a
 * writable connection, reads on a read-only one.
 */
package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.caltania.cmod.feature.stores.steam.data.SteamLicense
import com.caltania.cmod.feature.stores.steam.db.converters.LicenseConverter
import kotlin.reflect.KClass

/**
 * Room DAO for the `steam_license` table, keyed on `packageId`.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SteamLicenseDao_Impl(
  __db: RoomDatabase,
) : SteamLicenseDao {
  private val __db: RoomDatabase

  /**
   * Stores the app and depot id lists as comma-separated text, the form countLicensesForApp
   * matches against.
   */
  private val __licenseConverter: LicenseConverter = LicenseConverter()

  /**
   * Built once in init; insertAll passes it the whole list, and it writes one row per licence.
   */
  private val __insertAdapterOfSteamLicense: EntityInsertAdapter<SteamLicense>

  init {
    this.__db = __db
    this.__insertAdapterOfSteamLicense = object : EntityInsertAdapter<SteamLicense>() {
      // OR REPLACE: a licence received again replaces the stored row of its package.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `steam_license` (`packageId`,`last_change_number`,`time_created`,`time_next_process`,`minute_limit`,`minutes_used`,`payment_method`,`license_flags`,`purchase_code`,`license_type`,`territory_code`,`access_token`,`owner_account_id`,`master_package_id`,`app_ids`,`depot_ids`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Slot order follows the column list in createQuery; slots 15 and 16 carry the two id lists
      // as converter text.
      protected override fun bind(statement: SQLiteStatement, entity: SteamLicense) {
        statement.bindLong(1, entity.packageId.toLong())
        statement.bindLong(2, entity.lastChangeNumber)
        statement.bindLong(3, entity.timeCreated)
        statement.bindLong(4, entity.timeNextProcess)
        statement.bindLong(5, entity.minuteLimit.toLong())
        statement.bindLong(6, entity.minutesUsed.toLong())
        statement.bindLong(7, entity.paymentMethod.toLong())
        statement.bindLong(8, entity.licenseFlags.toLong())
        statement.bindText(9, entity.purchaseCode)
        statement.bindLong(10, entity.licenseType.toLong())
        statement.bindLong(11, entity.territoryCode.toLong())
        // accessToken is already a Long, so it is bound without widening.
        statement.bindLong(12, entity.accessToken)
        statement.bindText(13, entity.ownerAccountId)
        statement.bindLong(14, entity.masterPackageId.toLong())
        statement.bindText(15, __licenseConverter.fromIntList(entity.appIds))
        statement.bindText(16, __licenseConverter.fromIntList(entity.depotIds))
      }
    }
  }

  /**
   * Runs in one write transaction; an empty list writes nothing.
   */
  public override suspend fun insertAll(licenses: List<SteamLicense>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSteamLicense.insert(_connection, licenses)
  }

  /**
   * Delegates to updateIdList, whose SQL has the list placeholder before the packageId
   * placeholder.
   */
  public override suspend fun updateApps(packageId: Int, appIds: List<Int>) {
    updateIdList("UPDATE steam_license SET app_ids = ? WHERE packageId = ?", packageId, appIds)
  }

  public override suspend fun updateDepots(packageId: Int, depotIds: List<Int>) {
    updateIdList("UPDATE steam_license SET depot_ids = ? WHERE packageId = ?", packageId, depotIds)
  }

  /** Writes [ids] into slot 1 and [packageId] into slot 2 of [_sql]; a missing package changes nothing. */
  private suspend fun updateIdList(_sql: String, packageId: Int, ids: List<Int>) {
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __licenseConverter.fromIntList(ids))
        _stmt.bindLong(2, packageId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * For appId 12 the pattern becomes '%,12,%'; a row with app_ids "5,12,30" is tested as
   * ",5,12,30," and matches. The count is taken over rows, so one licence counts once however
   * often the id repeats in its list.
   */
  public override suspend fun countLicensesForApp(appId: Int): Int {
    // Commas around both sides make the match whole-id: app 12 does not match "112,120".
    val _sql: String = "SELECT COUNT(*) FROM steam_license WHERE ',' || app_ids || ',' LIKE '%,' || ? || ',%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The Int is bound as a number; SQLite's || operator turns it into text for the pattern.
        _stmt.bindLong(1, appId.toLong())
        val _result: Int
        if (_stmt.step()) {
          // The count is read from column 0 of the single aggregate row.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM steam_license"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step executes the DELETE inside a write transaction.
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
