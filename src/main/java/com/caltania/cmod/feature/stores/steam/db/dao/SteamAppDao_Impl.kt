/*
 * Maps SteamApp objects to and from rows of steam_app through Room's connection API. Writes go
 * through two adapters built in init, INSERT OR REPLACE for lists and UPDATE OR ABORT for one app,
 * and both fill their statements with bindSteamApp. Queries returning whole apps share
 * querySteamApps, which resolves column positions with steamAppColumns and builds each app with
 * readSteamApp; the id-only queries and the bulk package update work on raw longs instead. Writes
 * run in a transaction on a writable connection, reads on a read-only one, and each statement is
 * closed in a finally block.
 */
package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.db.converters.AppConverter
import com.caltania.cmod.feature.stores.steam.db.converters.LicenseConverter
import kotlin.reflect.KClass

/**
 * Room DAO for the `steam_app` table, keyed on `id`. SteamApp's installPath and gameSource are no
 * columns, so rows read back with their defaults.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SteamAppDao_Impl(
  __db: RoomDatabase,
) : SteamAppDao {
  /**
   * The database that every method here opens its connection through via performSuspending.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init; insertAll passes it the whole list, and it binds and steps the statement
   * once per app.
   */
  private val __insertAdapterOfSteamApp: EntityInsertAdapter<SteamApp>

  /**
   * Built once in init and used by update for a single app.
   */
  private val __updateAdapterOfSteamApp: EntityDeleteOrUpdateAdapter<SteamApp>

  /** Stores the app type as its code and the cloud settings as JSON text. */
  private val appConverter: AppConverter = AppConverter()

  /** Stores the DLC id list as one text column. */
  private val licenseConverter: LicenseConverter = LicenseConverter()

  /**
   * Both anonymous adapters bind through bindSteamApp, so insert and update always write the same
   * 59 columns in the same slot order.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfSteamApp = object : EntityInsertAdapter<SteamApp>() {
      // OR REPLACE: fresh PICS data for a known app overwrites its whole row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `steam_app` (`id`,`package_id`,`owner_account_id`,`license_flags`,`received_pics`,`last_change_number`,`depots`,`branches`,`name`,`type`,`os_list`,`release_state`,`release_date`,`metacritic_score`,`metacritic_full_url`,`logo_hash`,`logo_small_hash`,`icon_hash`,`client_icon_hash`,`client_tga_hash`,`small_capsule`,`header_image`,`library_assets`,`primary_genre`,`review_score`,`review_percentage`,`controller_support`,`demo_of_app_id`,`developer`,`publisher`,`homepage_url`,`game_manual_url`,`load_all_before_launch`,`dlc_app_ids`,`is_free_app`,`dlc_for_app_id`,`must_own_app_to_purchase`,`dlc_available_on_store`,`optional_dlc`,`game_dir`,`install_script`,`no_servers`,`order`,`primary_cache`,`valid_os_list`,`third_party_cd_key`,`visible_only_when_installed`,`visible_only_when_subscribed`,`launch_eula_url`,`require_default_install_folder`,`content_type`,`install_dir`,`use_launch_cmd_line`,`launch_without_workshop_updates`,`use_mms`,`install_script_signature`,`install_script_override`,`config`,`ufs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Delegates to bindSteamApp, which fills all 59 placeholders of the insert.
      protected override fun bind(statement: SQLiteStatement, entity: SteamApp) {
        bindSteamApp(statement, entity)
      }
    }
    this.__updateAdapterOfSteamApp = object : EntityDeleteOrUpdateAdapter<SteamApp>() {
      // The last slot repeats the id for the WHERE clause, so an update never moves a row.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `steam_app` SET `id` = ?,`package_id` = ?,`owner_account_id` = ?,`license_flags` = ?,`received_pics` = ?,`last_change_number` = ?,`depots` = ?,`branches` = ?,`name` = ?,`type` = ?,`os_list` = ?,`release_state` = ?,`release_date` = ?,`metacritic_score` = ?,`metacritic_full_url` = ?,`logo_hash` = ?,`logo_small_hash` = ?,`icon_hash` = ?,`client_icon_hash` = ?,`client_tga_hash` = ?,`small_capsule` = ?,`header_image` = ?,`library_assets` = ?,`primary_genre` = ?,`review_score` = ?,`review_percentage` = ?,`controller_support` = ?,`demo_of_app_id` = ?,`developer` = ?,`publisher` = ?,`homepage_url` = ?,`game_manual_url` = ?,`load_all_before_launch` = ?,`dlc_app_ids` = ?,`is_free_app` = ?,`dlc_for_app_id` = ?,`must_own_app_to_purchase` = ?,`dlc_available_on_store` = ?,`optional_dlc` = ?,`game_dir` = ?,`install_script` = ?,`no_servers` = ?,`order` = ?,`primary_cache` = ?,`valid_os_list` = ?,`third_party_cd_key` = ?,`visible_only_when_installed` = ?,`visible_only_when_subscribed` = ?,`launch_eula_url` = ?,`require_default_install_folder` = ?,`content_type` = ?,`install_dir` = ?,`use_launch_cmd_line` = ?,`launch_without_workshop_updates` = ?,`use_mms` = ?,`install_script_signature` = ?,`install_script_override` = ?,`config` = ?,`ufs` = ? WHERE `id` = ?"

      // Slots 1 to 59 fill the SET list exactly as they fill the insert.
      protected override fun bind(statement: SQLiteStatement, entity: SteamApp) {
        bindSteamApp(statement, entity)
        // Slot 60 repeats the id from slot 1: for an app with id 70 the statement runs SET id =
        // 70, ... WHERE id = 70. An app with no stored row matches nothing and changes nothing.
        statement.bindLong(60, entity.id.toLong())
      }
    }
  }

  /** Binds slots 1 to 59 in the column order of both queries above. */
  private fun bindSteamApp(statement: SQLiteStatement, entity: SteamApp) {
    // Slot n here pairs with _idx[n - 1] in readSteamApp: slot 1 is id and _idx[0], slot 10 is
    // type and _idx[9], slot 59 is ufs and _idx[58]. A new column has to be added to both query
    // strings, this method, steamAppColumns and readSteamApp together, or slots and values shift.
    statement.bindLong(1, entity.id.toLong())
    // package_id is also the column setPackageIdForApps rewrites for many rows at once.
    statement.bindLong(2, entity.packageId.toLong())
    statement.bindText(3, entity.ownerAccountId)
    statement.bindLong(4, entity.licenseFlags.toLong())
    // Booleans are stored as 1 or 0; readSteamApp reads any nonzero value back as true.
    statement.bindLong(5, if (entity.receivedPics) 1L else 0L)
    // Long fields such as lastChangeNumber and releaseDate bind as they are; Int fields widen with
    // toLong, and readSteamApp narrows them back with toInt.
    statement.bindLong(6, entity.lastChangeNumber)
    statement.bindText(7, entity.depots)
    statement.bindText(8, entity.branches)
    statement.bindText(9, entity.name)
    // The enum is written as an integer here and restored by toAppType from the same column in
    // readSteamApp.
    statement.bindLong(10, appConverter.fromAppType(entity.type).toLong())
    statement.bindLong(11, entity.osList.toLong())
    statement.bindLong(12, entity.releaseState.toLong())
    statement.bindLong(13, entity.releaseDate)
    statement.bindLong(14, entity.metacriticScore.toLong())
    statement.bindText(15, entity.metacriticFullUrl)
    statement.bindText(16, entity.logoHash)
    statement.bindText(17, entity.logoSmallHash)
    statement.bindText(18, entity.iconHash)
    statement.bindText(19, entity.clientIconHash)
    statement.bindText(20, entity.clientTgaHash)
    statement.bindText(21, entity.smallCapsule)
    statement.bindText(22, entity.headerImage)
    statement.bindText(23, entity.libraryAssets)
    statement.bindLong(24, entity.primaryGenre.toLong())
    statement.bindLong(25, entity.reviewScore.toLong())
    statement.bindLong(26, entity.reviewPercentage.toLong())
    statement.bindLong(27, entity.controllerSupport.toLong())
    // demoOfAppId and dlcForAppId, at slots 28 and 36, are plain integers; the latter is the
    // column findDownloadableDLCApps filters on.
    statement.bindLong(28, entity.demoOfAppId.toLong())
    statement.bindText(29, entity.developer)
    statement.bindText(30, entity.publisher)
    statement.bindText(31, entity.homepageUrl)
    statement.bindText(32, entity.gameManualUrl)
    statement.bindLong(33, if (entity.loadAllBeforeLaunch) 1L else 0L)
    // Read back with licenseConverter.toIntList from the same column.
    statement.bindText(34, licenseConverter.fromIntList(entity.dlcAppIds))
    statement.bindLong(35, if (entity.isFreeApp) 1L else 0L)
    statement.bindLong(36, entity.dlcForAppId.toLong())
    statement.bindLong(37, if (entity.mustOwnAppToPurchase) 1L else 0L)
    statement.bindLong(38, if (entity.dlcAvailableOnStore) 1L else 0L)
    statement.bindLong(39, if (entity.optionalDlc) 1L else 0L)
    statement.bindText(40, entity.gameDir)
    statement.bindText(41, entity.installScript)
    statement.bindLong(42, if (entity.noServers) 1L else 0L)
    // The column named order is an SQL keyword; the insert and update strings can name it only
    // because every column there is quoted in backticks.
    statement.bindLong(43, if (entity.order) 1L else 0L)
    statement.bindLong(44, entity.primaryCache.toLong())
    statement.bindLong(45, entity.validOsList.toLong())
    statement.bindLong(46, if (entity.thirdPartyCdKey) 1L else 0L)
    statement.bindLong(47, if (entity.visibleOnlyWhenInstalled) 1L else 0L)
    statement.bindLong(48, if (entity.visibleOnlyWhenSubscribed) 1L else 0L)
    statement.bindText(49, entity.launchEulaUrl)
    statement.bindLong(50, if (entity.requireDefaultInstallFolder) 1L else 0L)
    statement.bindLong(51, entity.contentType.toLong())
    statement.bindText(52, entity.installDir)
    statement.bindLong(53, if (entity.useLaunchCmdLine) 1L else 0L)
    statement.bindLong(54, if (entity.launchWithoutWorkshopUpdates) 1L else 0L)
    statement.bindLong(55, if (entity.useMms) 1L else 0L)
    statement.bindText(56, entity.installScriptSignature)
    statement.bindLong(57, if (entity.installScriptOverride) 1L else 0L)
    statement.bindText(58, entity.config)
    // Read back with appConverter.toUFS from the same column.
    statement.bindText(59, appConverter.fromUFS(entity.ufs))
  }

  /** Column positions in the order [readSteamApp] reads them; looked up once per query. */
  private fun steamAppColumns(_stmt: SQLiteStatement): IntArray = intArrayOf(
      getColumnIndexOrThrow(_stmt, "id"),
      getColumnIndexOrThrow(_stmt, "package_id"),
      getColumnIndexOrThrow(_stmt, "owner_account_id"),
      getColumnIndexOrThrow(_stmt, "license_flags"),
      getColumnIndexOrThrow(_stmt, "received_pics"),
      getColumnIndexOrThrow(_stmt, "last_change_number"),
      getColumnIndexOrThrow(_stmt, "depots"),
      getColumnIndexOrThrow(_stmt, "branches"),
      getColumnIndexOrThrow(_stmt, "name"),
      getColumnIndexOrThrow(_stmt, "type"),
      getColumnIndexOrThrow(_stmt, "os_list"),
      getColumnIndexOrThrow(_stmt, "release_state"),
      getColumnIndexOrThrow(_stmt, "release_date"),
      getColumnIndexOrThrow(_stmt, "metacritic_score"),
      getColumnIndexOrThrow(_stmt, "metacritic_full_url"),
      getColumnIndexOrThrow(_stmt, "logo_hash"),
      getColumnIndexOrThrow(_stmt, "logo_small_hash"),
      getColumnIndexOrThrow(_stmt, "icon_hash"),
      getColumnIndexOrThrow(_stmt, "client_icon_hash"),
      getColumnIndexOrThrow(_stmt, "client_tga_hash"),
      getColumnIndexOrThrow(_stmt, "small_capsule"),
      getColumnIndexOrThrow(_stmt, "header_image"),
      getColumnIndexOrThrow(_stmt, "library_assets"),
      getColumnIndexOrThrow(_stmt, "primary_genre"),
      getColumnIndexOrThrow(_stmt, "review_score"),
      getColumnIndexOrThrow(_stmt, "review_percentage"),
      getColumnIndexOrThrow(_stmt, "controller_support"),
      getColumnIndexOrThrow(_stmt, "demo_of_app_id"),
      getColumnIndexOrThrow(_stmt, "developer"),
      getColumnIndexOrThrow(_stmt, "publisher"),
      getColumnIndexOrThrow(_stmt, "homepage_url"),
      getColumnIndexOrThrow(_stmt, "game_manual_url"),
      getColumnIndexOrThrow(_stmt, "load_all_before_launch"),
      getColumnIndexOrThrow(_stmt, "dlc_app_ids"),
      getColumnIndexOrThrow(_stmt, "is_free_app"),
      getColumnIndexOrThrow(_stmt, "dlc_for_app_id"),
      getColumnIndexOrThrow(_stmt, "must_own_app_to_purchase"),
      getColumnIndexOrThrow(_stmt, "dlc_available_on_store"),
      getColumnIndexOrThrow(_stmt, "optional_dlc"),
      getColumnIndexOrThrow(_stmt, "game_dir"),
      getColumnIndexOrThrow(_stmt, "install_script"),
      getColumnIndexOrThrow(_stmt, "no_servers"),
      getColumnIndexOrThrow(_stmt, "order"),
      getColumnIndexOrThrow(_stmt, "primary_cache"),
      getColumnIndexOrThrow(_stmt, "valid_os_list"),
      getColumnIndexOrThrow(_stmt, "third_party_cd_key"),
      getColumnIndexOrThrow(_stmt, "visible_only_when_installed"),
      getColumnIndexOrThrow(_stmt, "visible_only_when_subscribed"),
      getColumnIndexOrThrow(_stmt, "launch_eula_url"),
      getColumnIndexOrThrow(_stmt, "require_default_install_folder"),
      getColumnIndexOrThrow(_stmt, "content_type"),
      getColumnIndexOrThrow(_stmt, "install_dir"),
      getColumnIndexOrThrow(_stmt, "use_launch_cmd_line"),
      getColumnIndexOrThrow(_stmt, "launch_without_workshop_updates"),
      getColumnIndexOrThrow(_stmt, "use_mms"),
      getColumnIndexOrThrow(_stmt, "install_script_signature"),
      getColumnIndexOrThrow(_stmt, "install_script_override"),
      getColumnIndexOrThrow(_stmt, "config"),
      getColumnIndexOrThrow(_stmt, "ufs"),
  )

  /**
   * Builds one app from the row the statement currently points at, so it may only be called after
   * step returned true. _idx must come from steamAppColumns on the same statement; _idx[k] is the
   * result position of the k-th name there, so the table's own column order does not matter.
   */
  private fun readSteamApp(_stmt: SQLiteStatement, _idx: IntArray): SteamApp = SteamApp(
      id = _stmt.getLong(_idx[0]).toInt(),
      packageId = _stmt.getLong(_idx[1]).toInt(),
      ownerAccountId = _stmt.getText(_idx[2]),
      licenseFlags = _stmt.getLong(_idx[3]).toInt(),
      receivedPics = _stmt.getLong(_idx[4]) != 0L,
      lastChangeNumber = _stmt.getLong(_idx[5]),
      depots = _stmt.getText(_idx[6]),
      branches = _stmt.getText(_idx[7]),
      name = _stmt.getText(_idx[8]),
      type = appConverter.toAppType(_stmt.getLong(_idx[9]).toInt()),
      osList = _stmt.getLong(_idx[10]).toInt(),
      releaseState = _stmt.getLong(_idx[11]).toInt(),
      releaseDate = _stmt.getLong(_idx[12]),
      metacriticScore = _stmt.getLong(_idx[13]).toInt(),
      metacriticFullUrl = _stmt.getText(_idx[14]),
      logoHash = _stmt.getText(_idx[15]),
      logoSmallHash = _stmt.getText(_idx[16]),
      iconHash = _stmt.getText(_idx[17]),
      clientIconHash = _stmt.getText(_idx[18]),
      clientTgaHash = _stmt.getText(_idx[19]),
      smallCapsule = _stmt.getText(_idx[20]),
      headerImage = _stmt.getText(_idx[21]),
      libraryAssets = _stmt.getText(_idx[22]),
      primaryGenre = _stmt.getLong(_idx[23]).toInt(),
      reviewScore = _stmt.getLong(_idx[24]).toInt(),
      reviewPercentage = _stmt.getLong(_idx[25]).toInt(),
      controllerSupport = _stmt.getLong(_idx[26]).toInt(),
      demoOfAppId = _stmt.getLong(_idx[27]).toInt(),
      developer = _stmt.getText(_idx[28]),
      publisher = _stmt.getText(_idx[29]),
      homepageUrl = _stmt.getText(_idx[30]),
      gameManualUrl = _stmt.getText(_idx[31]),
      loadAllBeforeLaunch = _stmt.getLong(_idx[32]) != 0L,
      dlcAppIds = licenseConverter.toIntList(_stmt.getText(_idx[33])),
      isFreeApp = _stmt.getLong(_idx[34]) != 0L,
      dlcForAppId = _stmt.getLong(_idx[35]).toInt(),
      mustOwnAppToPurchase = _stmt.getLong(_idx[36]) != 0L,
      dlcAvailableOnStore = _stmt.getLong(_idx[37]) != 0L,
      optionalDlc = _stmt.getLong(_idx[38]) != 0L,
      gameDir = _stmt.getText(_idx[39]),
      installScript = _stmt.getText(_idx[40]),
      noServers = _stmt.getLong(_idx[41]) != 0L,
      order = _stmt.getLong(_idx[42]) != 0L,
      primaryCache = _stmt.getLong(_idx[43]).toInt(),
      validOsList = _stmt.getLong(_idx[44]).toInt(),
      thirdPartyCdKey = _stmt.getLong(_idx[45]) != 0L,
      visibleOnlyWhenInstalled = _stmt.getLong(_idx[46]) != 0L,
      visibleOnlyWhenSubscribed = _stmt.getLong(_idx[47]) != 0L,
      launchEulaUrl = _stmt.getText(_idx[48]),
      requireDefaultInstallFolder = _stmt.getLong(_idx[49]) != 0L,
      contentType = _stmt.getLong(_idx[50]).toInt(),
      installDir = _stmt.getText(_idx[51]),
      useLaunchCmdLine = _stmt.getLong(_idx[52]) != 0L,
      launchWithoutWorkshopUpdates = _stmt.getLong(_idx[53]) != 0L,
      useMms = _stmt.getLong(_idx[54]) != 0L,
      installScriptSignature = _stmt.getText(_idx[55]),
      installScriptOverride = _stmt.getLong(_idx[56]) != 0L,
      config = _stmt.getText(_idx[57]),
      ufs = appConverter.toUFS(_stmt.getText(_idx[58])),
  )

  /**
   * Shared by every query that returns whole apps: it runs on a read-only connection outside a
   * transaction, lets _bind fill the placeholders, then maps each row with readSteamApp until step
   * returns false. A query with no match yields an empty list.
   */
  private suspend fun querySteamApps(_sql: String, _bind: (SQLiteStatement) -> Unit): List<SteamApp> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _bind(_stmt)
      // Looked up once per query, after binding and before the first step; if the result lacks any
      // of the 59 names, getColumnIndexOrThrow makes the whole call throw.
      val _idx: IntArray = steamAppColumns(_stmt)
      val _result: MutableList<SteamApp> = mutableListOf()
      while (_stmt.step()) {
        _result.add(readSteamApp(_stmt, _idx))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * INSERT OR REPLACE replaces an app whose id is already stored as a whole row; an empty list
   * runs no insert. All apps of one call share a single transaction.
   */
  public override suspend fun insertAll(apps: List<SteamApp>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfSteamApp.insert(_connection, apps)
  }

  /**
   * Changes only the row whose id equals app.id; the changed-row count returned by handle is
   * dropped, so an unknown app passes silently.
   */
  public override suspend fun update(app: SteamApp): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfSteamApp.handle(_connection, app)
  }

  /**
   * firstOrNull keeps the first row and gives null when no row has this id.
   */
  public override suspend fun findApp(appId: Int): SteamApp? =
      querySteamApps("SELECT * FROM steam_app WHERE id = ?") { it.bindLong(1, appId.toLong()) }
          .firstOrNull()

  /**
   * Never null in this implementation; when no DLC qualifies the result is an empty list, despite
   * the nullable return type.
   */
  public override suspend fun findDownloadableDLCApps(appId: Int): List<SteamApp>? =
      querySteamApps("SELECT * FROM steam_app WHERE dlc_for_app_id = ? AND depots NOT IN ('', '{}')") {
        it.bindLong(1, appId.toLong())
      }

  /**
   * The binder is empty because the query has no placeholder; with no ORDER BY, rows come in
   * whatever order SQLite returns them.
   */
  public override suspend fun getAllAsList(): List<SteamApp> =
      querySteamApps("SELECT * FROM steam_app") {}

  /**
   * Reads ids only, without building SteamApp objects; an empty table gives an empty list.
   */
  public override suspend fun getAllAppIds(): List<Int> {
    val _sql: String = "SELECT id FROM steam_app"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          // Column 0 is read by position, as the SELECT names exactly one column.
          _result.add(_stmt.getLong(0).toInt())
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built before the connection opens because its placeholder count depends on
   * appIds.size: [10, 20, 30] gives IN (?,?,?). Each stored row comes back at most once, so a
   * duplicated input id still yields one entry, and results follow SQLite's scan order, not input
   * order. An empty list gives IN (), which SQLite accepts and which matches no row.
   */
  public override suspend fun findExistingIds(appIds: List<Int>): List<Int> {
    // One placeholder per id, as Room expands a list parameter.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT id FROM steam_app WHERE id IN (")
    // appendPlaceholders writes n comma-separated question marks; for zero ids it writes nothing.
    appendPlaceholders(_stringBuilder, appIds.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding starts at slot 1 because the id list is the only parameter.
        var _argIndex: Int = 1
        for (_item in appIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getLong(0).toInt())
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets one package id on many apps in a single UPDATE inside a write transaction; ids with no
   * row are skipped. For packageId 5 and ids [10, 20] the SQL ends in package_id = ? WHERE id IN
   * (?,?), with slot 1 = 5, slot 2 = 10 and slot 3 = 20.
   */
  public override suspend fun setPackageIdForApps(appIds: List<Int>, packageId: Int) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE steam_app SET package_id = ? WHERE id IN (")
    appendPlaceholders(_stringBuilder, appIds.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, packageId.toLong())
        // The id list starts at slot 2 because the package id placeholder comes first in the text.
        var _argIndex: Int = 2
        for (_item in appIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        // One step runs the UPDATE; it returns no row.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM steam_app"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step runs the DELETE inside the write transaction, removing every app row.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because the converters are constructed directly as fields of this class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
