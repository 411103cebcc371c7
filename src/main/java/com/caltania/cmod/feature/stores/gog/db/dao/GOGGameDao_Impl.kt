/*
 * Maps GOGGame objects to and from rows of the gog_games SQLite table through Room, implementing
 * GOGGameDao. Writes go through three adapters built once in init, whose bind methods fill
 * numbered SQL placeholders from an entity. Reads prepare a statement, look up each column by
 * name, step through the rows and rebuild every GOGGame field by field. The genres and languages
 * lists pass through EpicConverter, and the type column through AppConverter, in both directions,
 * so write and read conversions must stay inverse. Suspend methods run their statement once, while
 * Flow methods re-run their query whenever gog_games changes.
 */
package com.caltania.cmod.feature.stores.gog.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.caltania.cmod.feature.stores.epic.db.converters.EpicConverter
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.db.converters.AppConverter
import com.caltania.cmod.feature.stores.steam.enums.AppType
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds the RoomDatabase and the reusable write adapters. Every query method works on the
 * connection handed to it by a Room helper and closes its prepared statement in a finally block,
 * so the statement is released even when reading a column throws.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST")
class GOGGameDao_Impl(
  db: RoomDatabase,
) : GOGGameDao {
  /**
   * The database passed to every performSuspending, performInTransactionSuspending and createFlow
   * call; no method here opens a connection on its own.
   */
  private val db: RoomDatabase

  /**
   * Shared by insert and insertAll; its statement has 20 placeholders, one for each column of the
   * entity.
   */
  private val insertAdapterOfGOGGame: EntityInsertAdapter<GOGGame>

  /**
   * Matches rows by id alone, so the other fields of the GOGGame passed to delete have no effect
   * on which row goes.
   */
  private val deleteAdapterOfGOGGame: EntityDeleteOrUpdateAdapter<GOGGame>

  /**
   * Flattens the genres and languages lists into one text column and rebuilds them; the same
   * instance serves the write adapters and every row reader.
   */
  private val epicConverter: EpicConverter = EpicConverter()

  /**
   * Converts AppType to the integer stored in the type column and back.
   */
  private val appConverter: AppConverter = AppConverter()

  /**
   * Used only by update; it rewrites every column of the row whose id matches the entity.
   */
  private val updateAdapterOfGOGGame: EntityDeleteOrUpdateAdapter<GOGGame>
  init {
    this.db = db
    // INSERT OR REPLACE means that when a row with a conflicting key already exists, SQLite
    // deletes it and inserts the new one. Inserting is therefore also a full overwrite, including
    // is_installed and install_path, with whatever values the passed entity holds.
    this.insertAdapterOfGOGGame = object : EntityInsertAdapter<GOGGame>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `gog_games` (`id`,`title`,`slug`,`download_size`,`install_size`,`is_installed`,`install_path`,`image_url`,`hero_image_url`,`icon_url`,`description`,`release_date`,`developer`,`publisher`,`genres`,`languages`,`last_played`,`play_time`,`type`,`exclude`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are numbered from 1 in the column order of the query above. A new column has
      // to be added to the query and to bind at the same position, or values land in the wrong
      // columns without any error.
      protected override fun bind(statement: SQLiteStatement, entity: GOGGame) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.slug)
        statement.bindLong(4, entity.downloadSize)
        statement.bindLong(5, entity.installSize)
        // Booleans are stored as integers, 1 for true and 0 for false; the readers below treat any
        // nonzero value as true.
        val _tmp: Int = (if (entity.isInstalled) 1 else 0)
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.installPath)
        statement.bindText(8, entity.imageUrl)
        statement.bindText(9, entity.heroImageUrl)
        statement.bindText(10, entity.iconUrl)
        statement.bindText(11, entity.description)
        statement.bindText(12, entity.releaseDate)
        statement.bindText(13, entity.developer)
        statement.bindText(14, entity.publisher)
        // Each list becomes a single text value through epicConverter.fromList; the readers undo
        // this with toList.
        val _tmp_1: String = epicConverter.fromList(entity.genres)
        statement.bindText(15, _tmp_1)
        val _tmp_2: String = epicConverter.fromList(entity.languages)
        statement.bindText(16, _tmp_2)
        statement.bindLong(17, entity.lastPlayed)
        statement.bindLong(18, entity.playTime)
        // The enum is stored as the Int that appConverter returns, widened to Long for bindLong.
        val _tmp_3: Int = appConverter.fromAppType(entity.type)
        statement.bindLong(19, _tmp_3.toLong())
        val _tmp_4: Int = (if (entity.exclude) 1 else 0)
        statement.bindLong(20, _tmp_4.toLong())
      }
    }
    this.deleteAdapterOfGOGGame = object : EntityDeleteOrUpdateAdapter<GOGGame>() {
      // Deletes at most one row per entity, since the WHERE clause compares only the id.
      protected override fun createQuery(): String =
          "DELETE FROM `gog_games` WHERE `id` = ?"

      // The only placeholder is the id; an entity whose id matches no row deletes nothing and
      // raises no error.
      protected override fun bind(statement: SQLiteStatement, entity: GOGGame) {
        statement.bindText(1, entity.id)
      }
    }
    this.updateAdapterOfGOGGame = object : EntityDeleteOrUpdateAdapter<GOGGame>() {
      // UPDATE OR ABORT stops the statement and undoes its changes if a constraint is violated. An
      // id that matches no row updates nothing and still succeeds.
      protected override fun createQuery(): String = "UPDATE OR ABORT `gog_games` SET `id` = ?,`title` = ?,`slug` = ?,`download_size` = ?,`install_size` = ?,`is_installed` = ?,`install_path` = ?,`image_url` = ?,`hero_image_url` = ?,`icon_url` = ?,`description` = ?,`release_date` = ?,`developer` = ?,`publisher` = ?,`genres` = ?,`languages` = ?,`last_played` = ?,`play_time` = ?,`type` = ?,`exclude` = ? WHERE `id` = ?"

      // Placeholders 1 to 20 follow the same order as the insert adapter's bind, so the two
      // methods must change together.
      protected override fun bind(statement: SQLiteStatement, entity: GOGGame) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.slug)
        statement.bindLong(4, entity.downloadSize)
        statement.bindLong(5, entity.installSize)
        val _tmp: Int = (if (entity.isInstalled) 1 else 0)
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.installPath)
        statement.bindText(8, entity.imageUrl)
        statement.bindText(9, entity.heroImageUrl)
        statement.bindText(10, entity.iconUrl)
        statement.bindText(11, entity.description)
        statement.bindText(12, entity.releaseDate)
        statement.bindText(13, entity.developer)
        statement.bindText(14, entity.publisher)
        val _tmp_1: String = epicConverter.fromList(entity.genres)
        statement.bindText(15, _tmp_1)
        val _tmp_2: String = epicConverter.fromList(entity.languages)
        statement.bindText(16, _tmp_2)
        statement.bindLong(17, entity.lastPlayed)
        statement.bindLong(18, entity.playTime)
        val _tmp_3: Int = appConverter.fromAppType(entity.type)
        statement.bindLong(19, _tmp_3.toLong())
        val _tmp_4: Int = (if (entity.exclude) 1 else 0)
        statement.bindLong(20, _tmp_4.toLong())
        // Placeholder 21 fills the WHERE clause from the same entity.id as placeholder 1. An
        // update can therefore only rewrite the row that already has this id and can never change
        // a game's id.
        statement.bindText(21, entity.id)
      }
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction; a single entity is written with
   * replace-on-conflict.
   */
  public override suspend fun insert(game: GOGGame): Unit = performSuspending(db, false, true) { _connection ->
      insertAdapterOfGOGGame.insert(_connection, game)
  }

  /**
   * All games are written in one transaction. Because REPLACE resolves each conflict row by row,
   * two entries sharing an id leave only the later one. For example, [id x titled a, id x titled
   * b] ends as one row titled b. An empty list writes nothing.
   */
  public override suspend fun insertAll(games: List<GOGGame>): Unit = performSuspending(db, false, true) { _connection ->
      insertAdapterOfGOGGame.insert(_connection, games)
  }

  /**
   * The handle call reports how many rows it affected, but that count is dropped here, so callers
   * cannot tell whether a row existed.
   */
  public override suspend fun delete(game: GOGGame): Unit = performSuspending(db, false, true) { _connection ->
      deleteAdapterOfGOGGame.handle(_connection, game)
  }

  /**
   * As with delete, the affected-row count is discarded, so an update of an unknown id is silent.
   */
  public override suspend fun update(game: GOGGame): Unit = performSuspending(db, false, true) { _connection ->
      updateAdapterOfGOGGame.handle(_connection, game)
  }

  // Runs the interface's default implementation inside a single transaction
  public override suspend fun upsertPreservingInstallStatus(games: List<GOGGame>): Unit = performInTransactionSuspending(db)
      { super@GOGGameDao_Impl.upsertPreservingInstallStatus(games) }

  /**
   * Runs read-only and outside a transaction. It returns the row whose id equals gameId, or null
   * when there is none. Excluded rows are returned too, because this query has no exclude filter.
   */
  public override suspend fun getById(gameId: String): GOGGame? {
    val _sql: String = "SELECT * FROM gog_games WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, gameId)
        // Columns are looked up by name in the SELECT * result, so the table's column order does
        // not matter. A column missing from the table throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfHeroImageUrl: Int = getColumnIndexOrThrow(_stmt, "hero_image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _result: GOGGame?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          // The stored integer becomes a Boolean by comparing it with zero: 1 gives true, 0 gives
          // false.
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpHeroImageUrl: String
          _tmpHeroImageUrl = _stmt.getText(_columnIndexOfHeroImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfGenres)
          // Rebuilds the list with toList, the inverse of the fromList used when the row was
          // written.
          _tmpGenres = epicConverter.toList(_tmp_1)
          val _tmpLanguages: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = epicConverter.toList(_tmp_2)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          // The stored integer is narrowed to Int and mapped back to an AppType by appConverter.
          _tmpType = appConverter.toAppType(_tmp_3)
          val _tmpExclude: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_4 != 0
          // Constructor arguments are positional and must follow the parameter order of GOGGame,
          // not the column order.
          _result = GOGGame(_tmpId,_tmpTitle,_tmpSlug,_tmpDownloadSize,_tmpInstallSize,_tmpIsInstalled,_tmpInstallPath,_tmpImageUrl,_tmpHeroImageUrl,_tmpIconUrl,_tmpDescription,_tmpReleaseDate,_tmpDeveloper,_tmpPublisher,_tmpGenres,_tmpLanguages,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpExclude)
        } else {
          // No matching row gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        // Closing in finally runs on both the found and the not-found path, and when a getter
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * createFlow registers the query against gog_games and re-runs it after each change Room sees to
   * that table, emitting a fresh list each time. Rows whose exclude is not 0 are hidden. Titles
   * sort under SQLite's default binary collation, so uppercase comes first: "Zed" precedes
   * "alpha".
   */
  public override fun getAll(): Flow<List<GOGGame>> {
    val _sql: String = "SELECT * FROM gog_games WHERE exclude = 0 ORDER BY title ASC"
    return createFlow(db, false, arrayOf("gog_games")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfHeroImageUrl: Int = getColumnIndexOrThrow(_stmt, "hero_image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        // A new list is built on every run; an empty table or a fully excluded one emits an empty
        // list, not null.
        val _result: MutableList<GOGGame> = mutableListOf()
        // Each step advances to the next row in title order until the result set is exhausted.
        while (_stmt.step()) {
          val _item: GOGGame
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpHeroImageUrl: String
          _tmpHeroImageUrl = _stmt.getText(_columnIndexOfHeroImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = epicConverter.toList(_tmp_1)
          val _tmpLanguages: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = epicConverter.toList(_tmp_2)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = appConverter.toAppType(_tmp_3)
          val _tmpExclude: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_4 != 0
          // Rows are built with the same field order and conversions as in getById, so a change to
          // GOGGame has to be mirrored in every reader.
          _item =
              GOGGame(_tmpId,_tmpTitle,_tmpSlug,_tmpDownloadSize,_tmpInstallSize,_tmpIsInstalled,_tmpInstallPath,_tmpImageUrl,_tmpHeroImageUrl,_tmpIconUrl,_tmpDescription,_tmpReleaseDate,_tmpDeveloper,_tmpPublisher,_tmpGenres,_tmpLanguages,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpExclude)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the same rows and order as getAll, but as a single read-only snapshot that does not
   * follow later changes.
   */
  public override suspend fun getAllAsList(): List<GOGGame> {
    val _sql: String = "SELECT * FROM gog_games WHERE exclude = 0 ORDER BY title ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfHeroImageUrl: Int = getColumnIndexOrThrow(_stmt, "hero_image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _result: MutableList<GOGGame> = mutableListOf()
        // The loop ends when step reports no further row; rows are added in title order.
        while (_stmt.step()) {
          val _item: GOGGame
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpHeroImageUrl: String
          _tmpHeroImageUrl = _stmt.getText(_columnIndexOfHeroImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = epicConverter.toList(_tmp_1)
          val _tmpLanguages: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = epicConverter.toList(_tmp_2)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = appConverter.toAppType(_tmp_3)
          val _tmpExclude: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_4 != 0
          // Field mapping is the same as in getAll, including the nonzero-means-true rule for the
          // two Boolean columns.
          _item =
              GOGGame(_tmpId,_tmpTitle,_tmpSlug,_tmpDownloadSize,_tmpInstallSize,_tmpIsInstalled,_tmpInstallPath,_tmpImageUrl,_tmpHeroImageUrl,_tmpIconUrl,_tmpDescription,_tmpReleaseDate,_tmpDeveloper,_tmpPublisher,_tmpGenres,_tmpLanguages,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpExclude)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of non-excluded games whose is_installed equals the argument, sorted by title
   * and re-emitted when gog_games changes. Because the argument is bound as 1 or 0, a true
   * argument matches only rows holding exactly 1.
   */
  public override fun getByInstallStatus(isInstalled: Boolean): Flow<List<GOGGame>> {
    val _sql: String = "SELECT * FROM gog_games WHERE is_installed = ? AND exclude = 0 ORDER BY title ASC"
    return createFlow(db, false, arrayOf("gog_games")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Boolean argument is converted to 1 or 0 to match how the adapters store
        // is_installed.
        val _tmp: Int = (if (isInstalled) 1 else 0)
        _stmt.bindLong(_argIndex, _tmp.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfHeroImageUrl: Int = getColumnIndexOrThrow(_stmt, "hero_image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _result: MutableList<GOGGame> = mutableListOf()
        while (_stmt.step()) {
          val _item: GOGGame
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          // The temporary names are shifted by one here because _tmp already holds the bound
          // argument; the mapping itself matches the other readers.
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp_1 != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpHeroImageUrl: String
          _tmpHeroImageUrl = _stmt.getText(_columnIndexOfHeroImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = epicConverter.toList(_tmp_2)
          val _tmpLanguages: List<String>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = epicConverter.toList(_tmp_3)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = appConverter.toAppType(_tmp_4)
          val _tmpExclude: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_5 != 0
          // Every row returned here has is_installed equal to the argument, and its exclude flag
          // is always false, because of the WHERE clause.
          _item =
              GOGGame(_tmpId,_tmpTitle,_tmpSlug,_tmpDownloadSize,_tmpInstallSize,_tmpIsInstalled,_tmpInstallPath,_tmpImageUrl,_tmpHeroImageUrl,_tmpIconUrl,_tmpDescription,_tmpReleaseDate,_tmpDeveloper,_tmpPublisher,_tmpGenres,_tmpLanguages,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpExclude)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of non-excluded games whose title contains searchQuery, re-emitted on changes.
   * SQLite's LIKE ignores case for ASCII letters, so "war" matches "Warcraft" and "Star Wars". An
   * empty query gives the pattern '%%', which matches every non-excluded row.
   */
  public override fun searchByTitle(searchQuery: String): Flow<List<GOGGame>> {
    // The % signs are concatenated inside SQLite, so any % or _ within searchQuery also acts as a
    // wildcard.
    val _sql: String = "SELECT * FROM gog_games WHERE exclude = 0 AND title LIKE '%' || ? || '%' ORDER BY title ASC"
    return createFlow(db, false, arrayOf("gog_games")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query text is bound as a parameter rather than placed into the SQL string, so quotes
        // in it are matched literally.
        _stmt.bindText(_argIndex, searchQuery)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfHeroImageUrl: Int = getColumnIndexOrThrow(_stmt, "hero_image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _result: MutableList<GOGGame> = mutableListOf()
        while (_stmt.step()) {
          val _item: GOGGame
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpHeroImageUrl: String
          _tmpHeroImageUrl = _stmt.getText(_columnIndexOfHeroImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = epicConverter.toList(_tmp_1)
          val _tmpLanguages: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = epicConverter.toList(_tmp_2)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = appConverter.toAppType(_tmp_3)
          val _tmpExclude: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_4 != 0
          // Results keep the title order from the SQL; no ranking by match position is applied.
          _item =
              GOGGame(_tmpId,_tmpTitle,_tmpSlug,_tmpDownloadSize,_tmpInstallSize,_tmpIsInstalled,_tmpInstallPath,_tmpImageUrl,_tmpHeroImageUrl,_tmpIconUrl,_tmpDescription,_tmpReleaseDate,_tmpDeveloper,_tmpPublisher,_tmpGenres,_tmpLanguages,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpExclude)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of non-excluded games and re-emits it whenever gog_games changes.
   */
  public override fun getCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM gog_games WHERE exclude = 0"
    return createFlow(db, false, arrayOf("gog_games")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always returns one row, and an empty table yields 0 in that row.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read from column 0 and narrowed to Int with toInt.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the id of every row, including excluded ones. With no ORDER BY, the order of the ids
   * is unspecified.
   */
  public override suspend fun getAllGameIdsIncludingExcluded(): List<String> {
    val _sql: String = "SELECT id FROM gog_games"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is id, the only column selected.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this id in a writable transaction. It needs only the id, unlike delete,
   * and an unknown id removes nothing without error.
   */
  public override suspend fun deleteById(gameId: String) {
    val _sql: String = "DELETE FROM gog_games WHERE id = ?"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, gameId)
        // A single step executes the DELETE; it returns no rows, so the step's result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row whose is_installed is 0, whatever its exclude flag. Excluded games that are
   * not installed are removed as well, and installed rows stay.
   */
  public override suspend fun deleteAllNonInstalledGames() {
    val _sql: String = "DELETE FROM gog_games WHERE is_installed = 0"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step runs the whole multi-row DELETE inside the transaction that performSuspending
        // opened.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list: this class needs no converter instances from the database, since it
     * creates its own EpicConverter and AppConverter fields.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
