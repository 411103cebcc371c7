/*
 * Implements EpicGameDao on Room's connection API. insert and update each run an adapter built in
 * init, and both adapters bind their SQL through bindEpicGame, which fills the 37 columns in table
 * order. Update adds the id once more as slot 38 for its WHERE clause. Both reads go through
 * queryGames, which prepares the SQL, lets the caller bind parameters, finds each column by name
 * and rebuilds one EpicGame per row. String lists pass through EpicConverter as JSON text and the
 * app type through AppConverter, in both directions.
 */
package com.caltania.cmod.feature.stores.epic.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.db.converters.EpicConverter
import com.caltania.cmod.feature.stores.steam.db.converters.AppConverter
import kotlin.reflect.KClass

/**
 * Room DAO for the `epic_games` table, keyed on the local row id.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class EpicGameDao_Impl(
  __db: RoomDatabase,
) : EpicGameDao {
  private val __db: RoomDatabase

  /**
   * Its query uses INSERT OR REPLACE, so inserting a game whose id already exists overwrites that
   * row instead of failing.
   */
  private val __insertAdapterOfEpicGame: EntityInsertAdapter<EpicGame>

  /**
   * Matches rows by id; a game with no row under its id updates nothing and raises no error.
   */
  private val __updateAdapterOfEpicGame: EntityDeleteOrUpdateAdapter<EpicGame>

  /** Stores the string lists (genres, tags, cloud save patterns) as JSON text. */
  private val epicConverter: EpicConverter = EpicConverter()

  /** Stores the app type as its code. */
  private val appConverter: AppConverter = AppConverter()

  init {
    this.__db = __db
    this.__insertAdapterOfEpicGame = object : EntityInsertAdapter<EpicGame>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new row id. OR REPLACE means a
      // game stored again under its id overwrites the whole row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `epic_games` (`id`,`catalog_id`,`app_name`,`title`,`namespace`,`developer`,`publisher`,`is_installed`,`install_path`,`platform`,`version`,`executable`,`install_size`,`download_size`,`art_cover`,`art_square`,`art_logo`,`art_portrait`,`can_run_offline`,`requires_ot`,`cloud_save_enabled`,`save_folder`,`cloud_include_list`,`cloud_exclude_list`,`third_party_managed_app`,`is_ea_managed`,`is_dlc`,`base_game_app_name`,`description`,`release_date`,`genres`,`tags`,`last_played`,`play_time`,`type`,`eos_catalog_item_id`,`eos_app_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EpicGame) {
        bindEpicGame(statement, entity)
      }
    }
    this.__updateAdapterOfEpicGame = object : EntityDeleteOrUpdateAdapter<EpicGame>() {
      // OR ABORT makes a constraint violation abort this statement with an error; the id column is
      // set to the same value it is matched on.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `epic_games` SET `id` = ?,`catalog_id` = ?,`app_name` = ?,`title` = ?,`namespace` = ?,`developer` = ?,`publisher` = ?,`is_installed` = ?,`install_path` = ?,`platform` = ?,`version` = ?,`executable` = ?,`install_size` = ?,`download_size` = ?,`art_cover` = ?,`art_square` = ?,`art_logo` = ?,`art_portrait` = ?,`can_run_offline` = ?,`requires_ot` = ?,`cloud_save_enabled` = ?,`save_folder` = ?,`cloud_include_list` = ?,`cloud_exclude_list` = ?,`third_party_managed_app` = ?,`is_ea_managed` = ?,`is_dlc` = ?,`base_game_app_name` = ?,`description` = ?,`release_date` = ?,`genres` = ?,`tags` = ?,`last_played` = ?,`play_time` = ?,`type` = ?,`eos_catalog_item_id` = ?,`eos_app_id` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: EpicGame) {
        bindEpicGame(statement, entity)
        // Slot 38 is the WHERE id, bound to the same id as slot 1, e.g. a game with id 7 updates
        // the row with id 7 and keeps id 7.
        statement.bindLong(38, entity.id.toLong())
      }
    }
  }

  /** Binds slots 1 to 37 in the column order of both queries above. */
  private fun bindEpicGame(statement: SQLiteStatement, entity: EpicGame) {
    // The raw id is bound here and only the insert query wraps this slot in nullif, so an update
    // with id 0 looks for a row whose id is 0.
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.catalogId)
    statement.bindText(3, entity.appName)
    statement.bindText(4, entity.title)
    statement.bindText(5, entity.namespace)
    statement.bindText(6, entity.developer)
    statement.bindText(7, entity.publisher)
    // Booleans are stored as 1 or 0; the reader treats any non-zero value as true.
    statement.bindLong(8, if (entity.isInstalled) 1L else 0L)
    statement.bindText(9, entity.installPath)
    statement.bindText(10, entity.platform)
    statement.bindText(11, entity.version)
    statement.bindText(12, entity.executable)
    statement.bindLong(13, entity.installSize)
    statement.bindLong(14, entity.downloadSize)
    statement.bindText(15, entity.artCover)
    statement.bindText(16, entity.artSquare)
    statement.bindText(17, entity.artLogo)
    statement.bindText(18, entity.artPortrait)
    statement.bindLong(19, if (entity.canRunOffline) 1L else 0L)
    statement.bindLong(20, if (entity.requiresOT) 1L else 0L)
    statement.bindLong(21, if (entity.cloudSaveEnabled) 1L else 0L)
    statement.bindText(22, entity.saveFolder)
    // Lists are stored as JSON array text via EpicConverter, so an empty list becomes "[]" and
    // reads back as an empty list.
    statement.bindText(23, epicConverter.fromList(entity.cloudIncludeList))
    statement.bindText(24, epicConverter.fromList(entity.cloudExcludeList))
    statement.bindText(25, entity.thirdPartyManagedApp)
    statement.bindLong(26, if (entity.isEAManaged) 1L else 0L)
    statement.bindLong(27, if (entity.isDLC) 1L else 0L)
    statement.bindText(28, entity.baseGameAppName)
    statement.bindText(29, entity.description)
    statement.bindText(30, entity.releaseDate)
    statement.bindText(31, epicConverter.fromList(entity.genres))
    statement.bindText(32, epicConverter.fromList(entity.tags))
    statement.bindLong(33, entity.lastPlayed)
    statement.bindLong(34, entity.playTime)
    // The enum is stored as AppConverter's integer code and mapped back with toAppType when read.
    statement.bindLong(35, appConverter.fromAppType(entity.type).toLong())
    statement.bindText(36, entity.eosCatalogItemId)
    statement.bindText(37, entity.eosAppId)
  }

  /**
   * Returns the row id: an id of 0 becomes NULL in the query and gets a new row id, while a game
   * with id 7 replaces row 7 and returns 7. The flags ask performSuspending for a writable
   * connection inside a transaction.
   */
  public override suspend fun insert(game: EpicGame): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfEpicGame.insertAndReturnId(_connection, game)
  }

  public override suspend fun update(game: EpicGame): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfEpicGame.handle(_connection, game)
  }

  /**
   * id is the primary key, so at most one row comes back; no row gives null.
   */
  public override suspend fun getById(appId: Int): EpicGame? =
      queryGames("SELECT * FROM epic_games WHERE id = ?") { it.bindLong(1, appId.toLong()) }.firstOrNull()

  /**
   * The query has no ORDER BY, so the list comes back in whatever order SQLite returns.
   */
  public override suspend fun getAll(): List<EpicGame> = queryGames("SELECT * FROM epic_games") {}

  private suspend fun queryGames(_sql: String, bind: (SQLiteStatement) -> Unit): List<EpicGame> {
    // Reads ask for a read-only connection without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when binding or mapping throws.
      try {
        bind(_stmt)
        // Indexes are looked up by column name, so the mapping does not depend on the column order
        // of SELECT *; a missing column throws.
        val _idx: IntArray = intArrayOf(
            getColumnIndexOrThrow(_stmt, "id"),
            getColumnIndexOrThrow(_stmt, "catalog_id"),
            getColumnIndexOrThrow(_stmt, "app_name"),
            getColumnIndexOrThrow(_stmt, "title"),
            getColumnIndexOrThrow(_stmt, "namespace"),
            getColumnIndexOrThrow(_stmt, "developer"),
            getColumnIndexOrThrow(_stmt, "publisher"),
            getColumnIndexOrThrow(_stmt, "is_installed"),
            getColumnIndexOrThrow(_stmt, "install_path"),
            getColumnIndexOrThrow(_stmt, "platform"),
            getColumnIndexOrThrow(_stmt, "version"),
            getColumnIndexOrThrow(_stmt, "executable"),
            getColumnIndexOrThrow(_stmt, "install_size"),
            getColumnIndexOrThrow(_stmt, "download_size"),
            getColumnIndexOrThrow(_stmt, "art_cover"),
            getColumnIndexOrThrow(_stmt, "art_square"),
            getColumnIndexOrThrow(_stmt, "art_logo"),
            getColumnIndexOrThrow(_stmt, "art_portrait"),
            getColumnIndexOrThrow(_stmt, "can_run_offline"),
            getColumnIndexOrThrow(_stmt, "requires_ot"),
            getColumnIndexOrThrow(_stmt, "cloud_save_enabled"),
            getColumnIndexOrThrow(_stmt, "save_folder"),
            getColumnIndexOrThrow(_stmt, "cloud_include_list"),
            getColumnIndexOrThrow(_stmt, "cloud_exclude_list"),
            getColumnIndexOrThrow(_stmt, "third_party_managed_app"),
            getColumnIndexOrThrow(_stmt, "is_ea_managed"),
            getColumnIndexOrThrow(_stmt, "is_dlc"),
            getColumnIndexOrThrow(_stmt, "base_game_app_name"),
            getColumnIndexOrThrow(_stmt, "description"),
            getColumnIndexOrThrow(_stmt, "release_date"),
            getColumnIndexOrThrow(_stmt, "genres"),
            getColumnIndexOrThrow(_stmt, "tags"),
            getColumnIndexOrThrow(_stmt, "last_played"),
            getColumnIndexOrThrow(_stmt, "play_time"),
            getColumnIndexOrThrow(_stmt, "type"),
            getColumnIndexOrThrow(_stmt, "eos_catalog_item_id"),
            getColumnIndexOrThrow(_stmt, "eos_app_id"),
        )
        val _result = mutableListOf<EpicGame>()
        // step() advances one row at a time and returns false after the last, so an empty table
        // yields an empty list.
        while (_stmt.step()) {
          _result += EpicGame(
            id = _stmt.getLong(_idx[0]).toInt(),
            catalogId = _stmt.getText(_idx[1]),
            appName = _stmt.getText(_idx[2]),
            title = _stmt.getText(_idx[3]),
            namespace = _stmt.getText(_idx[4]),
            developer = _stmt.getText(_idx[5]),
            publisher = _stmt.getText(_idx[6]),
            isInstalled = _stmt.getLong(_idx[7]) != 0L,
            installPath = _stmt.getText(_idx[8]),
            platform = _stmt.getText(_idx[9]),
            version = _stmt.getText(_idx[10]),
            executable = _stmt.getText(_idx[11]),
            installSize = _stmt.getLong(_idx[12]),
            downloadSize = _stmt.getLong(_idx[13]),
            artCover = _stmt.getText(_idx[14]),
            artSquare = _stmt.getText(_idx[15]),
            artLogo = _stmt.getText(_idx[16]),
            artPortrait = _stmt.getText(_idx[17]),
            canRunOffline = _stmt.getLong(_idx[18]) != 0L,
            requiresOT = _stmt.getLong(_idx[19]) != 0L,
            cloudSaveEnabled = _stmt.getLong(_idx[20]) != 0L,
            saveFolder = _stmt.getText(_idx[21]),
            cloudIncludeList = epicConverter.toList(_stmt.getText(_idx[22])),
            cloudExcludeList = epicConverter.toList(_stmt.getText(_idx[23])),
            thirdPartyManagedApp = _stmt.getText(_idx[24]),
            isEAManaged = _stmt.getLong(_idx[25]) != 0L,
            isDLC = _stmt.getLong(_idx[26]) != 0L,
            baseGameAppName = _stmt.getText(_idx[27]),
            description = _stmt.getText(_idx[28]),
            releaseDate = _stmt.getText(_idx[29]),
            genres = epicConverter.toList(_stmt.getText(_idx[30])),
            tags = epicConverter.toList(_stmt.getText(_idx[31])),
            lastPlayed = _stmt.getLong(_idx[32]),
            playTime = _stmt.getLong(_idx[33]),
            type = appConverter.toAppType(_stmt.getLong(_idx[34]).toInt()),
            eosCatalogItemId = _stmt.getText(_idx[35]),
            eosAppId = _stmt.getText(_idx[36]),
          )
        }
        _result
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
