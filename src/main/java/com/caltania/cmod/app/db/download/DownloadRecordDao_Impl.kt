/*
 * Maps rows of the download_records table to DownloadRecord objects and back, implementing
 * DownloadRecordDao on a RoomDatabase. Writes go one of two ways. Two statement adapters built
 * once in init serve upsert (insert or replace) and update (whole row, matched by id).
 * Single-purpose UPDATE and DELETE statements serve the other writes. Every write runs through
 * performSuspending as a writable transaction. Queries that return records prepare a SELECT,
 * resolve column indexes by name, step through the rows and build each record with the same
 * fifteen-column mapping, closing the statement in a finally block. observeAll wraps that mapping
 * in a Flow that queries again whenever download_records changes.
 */
package com.caltania.cmod.app.db.download

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ANNOTATION", "CAST_NEVER_SUCCEEDS", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "SYNTAX", "UNCHECKED_CAST", "UNNECESSARY_NOT_NULL_ASSERTION", "UNREACHABLE_CODE", "NAME_SHADOWING", "USELESS_CAST", "UNUSED_ANONYMOUS_PARAMETER",)
public class DownloadRecordDao_Impl(
  __db: RoomDatabase,
) : DownloadRecordDao {
  /**
   * Database that every method passes to performSuspending or createFlow; it supplies the
   * connection each statement is prepared on.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by every upsert call; it pairs the INSERT OR REPLACE text with the bind
   * order that fills its fifteen placeholders.
   */
  private val __insertAdapterOfDownloadRecord: EntityInsertAdapter<DownloadRecord>

  /**
   * Built once and reused by every update call; its statement has sixteen placeholders, the last
   * one being the id in the WHERE clause.
   */
  private val __updateAdapterOfDownloadRecord: EntityDeleteOrUpdateAdapter<DownloadRecord>
  /**
   * Both adapters must exist before any DAO method runs, because upsert and update use them
   * directly without null checks.
   */
  init {
    this.__db = __db
    // With OR REPLACE, an insert that collides with an existing row on a unique key makes SQLite
    // delete that row and insert the new one, so one statement covers both insert and overwrite.
    this.__insertAdapterOfDownloadRecord = object : EntityInsertAdapter<DownloadRecord>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new row id
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `download_records` (`id`,`store`,`store_game_id`,`title`,`art_url`,`install_path`,`selected_dlcs`,`language`,`task_type`,`status`,`bytes_downloaded`,`bytes_total`,`error_message`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are filled in the same order as the column list in createQuery, so adding or
      // moving a column means changing the SQL, this bind order, the update adapter and every read
      // mapping together.
      protected override fun bind(statement: SQLiteStatement, entity: DownloadRecord) {
        // The raw id is bound; the nullif in the SQL decides whether it becomes NULL. Example: id
        // 0 binds 0, nullif gives NULL and SQLite picks the id; id 7 binds 7 and the row with id 7
        // is replaced if present.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.store)
        statement.bindText(3, entity.storeGameId)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.artUrl)
        statement.bindText(6, entity.installPath)
        statement.bindText(7, entity.selectedDlcs)
        statement.bindText(8, entity.language)
        statement.bindText(9, entity.taskType)
        statement.bindText(10, entity.status)
        statement.bindLong(11, entity.bytesDownloaded)
        statement.bindLong(12, entity.bytesTotal)
        // error_message is the only nullable field written, so it alone needs a branch: a null
        // message must be stored as SQL NULL rather than as text.
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpErrorMessage)
        }
        // Timestamps are stored as plain integers, exactly as the entity holds them; no conversion
        // happens here or on read.
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.updatedAt)
      }
    }
    // UPDATE OR ABORT makes a constraint violation roll back this statement and raise an error
    // instead of silently skipping or replacing rows.
    this.__updateAdapterOfDownloadRecord = object : EntityDeleteOrUpdateAdapter<DownloadRecord>() {
      // Every column, id included, is rewritten; a row whose id matches none in the table changes
      // nothing and raises no error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `download_records` SET `id` = ?,`store` = ?,`store_game_id` = ?,`title` = ?,`art_url` = ?,`install_path` = ?,`selected_dlcs` = ?,`language` = ?,`task_type` = ?,`status` = ?,`bytes_downloaded` = ?,`bytes_total` = ?,`error_message` = ?,`created_at` = ?,`updated_at` = ? WHERE `id` = ?"

      // Positions 1 to 15 mirror the insert adapter's order so both adapters write the same
      // columns from the same fields.
      protected override fun bind(statement: SQLiteStatement, entity: DownloadRecord) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.store)
        statement.bindText(3, entity.storeGameId)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.artUrl)
        statement.bindText(6, entity.installPath)
        statement.bindText(7, entity.selectedDlcs)
        statement.bindText(8, entity.language)
        statement.bindText(9, entity.taskType)
        statement.bindText(10, entity.status)
        statement.bindLong(11, entity.bytesDownloaded)
        statement.bindLong(12, entity.bytesTotal)
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpErrorMessage)
        }
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.updatedAt)
        // The sixteenth placeholder is the WHERE id; because the SET also writes id from the same
        // field, the row keeps its id.
        statement.bindLong(16, entity.id)
      }
    }
  }

  /**
   * Runs the insert as a writable transaction and returns the row id SQLite reports for the
   * inserted row. For a record with id 0 that is the new id, which callers need if they want to
   * address the row later.
   */
  public override suspend fun upsert(record: DownloadRecord): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfDownloadRecord.insertAndReturnId(_connection, record)
    _result
  }

  /**
   * Writes the whole record over the row with the same id, as a writable transaction; the
   * changed-row count the adapter produces is discarded, so callers cannot tell whether a row
   * matched.
   */
  public override suspend fun update(record: DownloadRecord): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfDownloadRecord.handle(_connection, record)
  }

  /**
   * Returns every record, oldest created_at first. Rows with equal created_at have no defined
   * order among themselves.
   */
  public override suspend fun getAll(): List<DownloadRecord> {
    val _sql: String = "SELECT * FROM download_records ORDER BY created_at ASC"
    // Passing true, false runs the block as a read-only connection use without opening a
    // transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or a read throws, so the
      // prepared statement is never left open.
      try {
        // Indexes are looked up once by name before the loop rather than per row; a column missing
        // from the result throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfStoreGameId: Int = getColumnIndexOrThrow(_stmt, "store_game_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtUrl: Int = getColumnIndexOrThrow(_stmt, "art_url")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfSelectedDlcs: Int = getColumnIndexOrThrow(_stmt, "selected_dlcs")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfTaskType: Int = getColumnIndexOrThrow(_stmt, "task_type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBytesDownloaded: Int = getColumnIndexOrThrow(_stmt, "bytes_downloaded")
        val _columnIndexOfBytesTotal: Int = getColumnIndexOrThrow(_stmt, "bytes_total")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // An empty table yields an empty list, not null.
        val _result: MutableList<DownloadRecord> = mutableListOf()
        // step() returns true while a row is available, so each pass reads exactly one row and the
        // loop ends after the last one.
        while (_stmt.step()) {
          val _item: DownloadRecord
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpStoreGameId: String
          _tmpStoreGameId = _stmt.getText(_columnIndexOfStoreGameId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtUrl: String
          _tmpArtUrl = _stmt.getText(_columnIndexOfArtUrl)
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpSelectedDlcs: String
          _tmpSelectedDlcs = _stmt.getText(_columnIndexOfSelectedDlcs)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpTaskType: String
          _tmpTaskType = _stmt.getText(_columnIndexOfTaskType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBytesDownloaded: Long
          _tmpBytesDownloaded = _stmt.getLong(_columnIndexOfBytesDownloaded)
          val _tmpBytesTotal: Long
          _tmpBytesTotal = _stmt.getLong(_columnIndexOfBytesTotal)
          // isNull is checked first so a NULL error_message comes back as Kotlin null, matching
          // how the adapters stored it.
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are positional, so their order must match the parameter order of
          // DownloadRecord's constructor, not the column order of the table.
          _item = DownloadRecord(_tmpId,_tmpStore,_tmpStoreGameId,_tmpTitle,_tmpArtUrl,_tmpInstallPath,_tmpSelectedDlcs,_tmpLanguage,_tmpTaskType,_tmpStatus,_tmpBytesDownloaded,_tmpBytesTotal,_tmpErrorMessage,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and row mapping as getAll, but delivered as a Flow that emits a fresh list after
   * changes to download_records instead of a single result.
   */
  public override fun observeAll(): Flow<List<DownloadRecord>> {
    val _sql: String = "SELECT * FROM download_records ORDER BY created_at ASC"
    // The table name list tells createFlow which table's invalidations trigger a new query; false
    // means each query is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("download_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfStoreGameId: Int = getColumnIndexOrThrow(_stmt, "store_game_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtUrl: Int = getColumnIndexOrThrow(_stmt, "art_url")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfSelectedDlcs: Int = getColumnIndexOrThrow(_stmt, "selected_dlcs")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfTaskType: Int = getColumnIndexOrThrow(_stmt, "task_type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBytesDownloaded: Int = getColumnIndexOrThrow(_stmt, "bytes_downloaded")
        val _columnIndexOfBytesTotal: Int = getColumnIndexOrThrow(_stmt, "bytes_total")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<DownloadRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadRecord
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpStoreGameId: String
          _tmpStoreGameId = _stmt.getText(_columnIndexOfStoreGameId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtUrl: String
          _tmpArtUrl = _stmt.getText(_columnIndexOfArtUrl)
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpSelectedDlcs: String
          _tmpSelectedDlcs = _stmt.getText(_columnIndexOfSelectedDlcs)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpTaskType: String
          _tmpTaskType = _stmt.getText(_columnIndexOfTaskType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBytesDownloaded: Long
          _tmpBytesDownloaded = _stmt.getLong(_columnIndexOfBytesDownloaded)
          val _tmpBytesTotal: Long
          _tmpBytesTotal = _stmt.getLong(_columnIndexOfBytesTotal)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = DownloadRecord(_tmpId,_tmpStore,_tmpStoreGameId,_tmpTitle,_tmpArtUrl,_tmpInstallPath,_tmpSelectedDlcs,_tmpLanguage,_tmpTaskType,_tmpStatus,_tmpBytesDownloaded,_tmpBytesTotal,_tmpErrorMessage,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a record by the pair of store and store game id and returns null when no row has both
   * values.
   */
  public override suspend fun findByStoreGame(store: String, gameId: String): DownloadRecord? {
    // LIMIT 1 with no ORDER BY means that if several rows share the pair, which one is returned is
    // not defined by SQL.
    val _sql: String = "SELECT * FROM download_records WHERE store = ? AND store_game_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Parameters are bound in the order their placeholders appear: store first, then gameId.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, store)
        _argIndex = 2
        _stmt.bindText(_argIndex, gameId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfStoreGameId: Int = getColumnIndexOrThrow(_stmt, "store_game_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtUrl: Int = getColumnIndexOrThrow(_stmt, "art_url")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfSelectedDlcs: Int = getColumnIndexOrThrow(_stmt, "selected_dlcs")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfTaskType: Int = getColumnIndexOrThrow(_stmt, "task_type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBytesDownloaded: Int = getColumnIndexOrThrow(_stmt, "bytes_downloaded")
        val _columnIndexOfBytesTotal: Int = getColumnIndexOrThrow(_stmt, "bytes_total")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: DownloadRecord?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpStoreGameId: String
          _tmpStoreGameId = _stmt.getText(_columnIndexOfStoreGameId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtUrl: String
          _tmpArtUrl = _stmt.getText(_columnIndexOfArtUrl)
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpSelectedDlcs: String
          _tmpSelectedDlcs = _stmt.getText(_columnIndexOfSelectedDlcs)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpTaskType: String
          _tmpTaskType = _stmt.getText(_columnIndexOfTaskType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBytesDownloaded: Long
          _tmpBytesDownloaded = _stmt.getLong(_columnIndexOfBytesDownloaded)
          val _tmpBytesTotal: Long
          _tmpBytesTotal = _stmt.getLong(_columnIndexOfBytesTotal)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = DownloadRecord(_tmpId,_tmpStore,_tmpStoreGameId,_tmpTitle,_tmpArtUrl,_tmpInstallPath,_tmpSelectedDlcs,_tmpLanguage,_tmpTaskType,_tmpStatus,_tmpBytesDownloaded,_tmpBytesTotal,_tmpErrorMessage,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the record whose id equals the argument, or null when none does, by the same
   * single-row pattern as findByStoreGame.
   */
  public override suspend fun findById(id: Long): DownloadRecord? {
    val _sql: String = "SELECT * FROM download_records WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfStoreGameId: Int = getColumnIndexOrThrow(_stmt, "store_game_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtUrl: Int = getColumnIndexOrThrow(_stmt, "art_url")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfSelectedDlcs: Int = getColumnIndexOrThrow(_stmt, "selected_dlcs")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfTaskType: Int = getColumnIndexOrThrow(_stmt, "task_type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBytesDownloaded: Int = getColumnIndexOrThrow(_stmt, "bytes_downloaded")
        val _columnIndexOfBytesTotal: Int = getColumnIndexOrThrow(_stmt, "bytes_total")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: DownloadRecord?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpStoreGameId: String
          _tmpStoreGameId = _stmt.getText(_columnIndexOfStoreGameId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtUrl: String
          _tmpArtUrl = _stmt.getText(_columnIndexOfArtUrl)
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpSelectedDlcs: String
          _tmpSelectedDlcs = _stmt.getText(_columnIndexOfSelectedDlcs)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpTaskType: String
          _tmpTaskType = _stmt.getText(_columnIndexOfTaskType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBytesDownloaded: Long
          _tmpBytesDownloaded = _stmt.getLong(_columnIndexOfBytesDownloaded)
          val _tmpBytesTotal: Long
          _tmpBytesTotal = _stmt.getLong(_columnIndexOfBytesTotal)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = DownloadRecord(_tmpId,_tmpStore,_tmpStoreGameId,_tmpTitle,_tmpArtUrl,_tmpInstallPath,_tmpSelectedDlcs,_tmpLanguage,_tmpTaskType,_tmpStatus,_tmpBytesDownloaded,_tmpBytesTotal,_tmpErrorMessage,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all records whose status equals the argument exactly, oldest created_at first; an
   * unmatched status gives an empty list.
   */
  public override suspend fun findByStatus(status: String): List<DownloadRecord> {
    // The comparison is plain SQL equality on text, so the status must be passed with the same
    // spelling and case it was stored with.
    val _sql: String = "SELECT * FROM download_records WHERE status = ? ORDER BY created_at ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStore: Int = getColumnIndexOrThrow(_stmt, "store")
        val _columnIndexOfStoreGameId: Int = getColumnIndexOrThrow(_stmt, "store_game_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfArtUrl: Int = getColumnIndexOrThrow(_stmt, "art_url")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfSelectedDlcs: Int = getColumnIndexOrThrow(_stmt, "selected_dlcs")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfTaskType: Int = getColumnIndexOrThrow(_stmt, "task_type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfBytesDownloaded: Int = getColumnIndexOrThrow(_stmt, "bytes_downloaded")
        val _columnIndexOfBytesTotal: Int = getColumnIndexOrThrow(_stmt, "bytes_total")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<DownloadRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: DownloadRecord
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStore: String
          _tmpStore = _stmt.getText(_columnIndexOfStore)
          val _tmpStoreGameId: String
          _tmpStoreGameId = _stmt.getText(_columnIndexOfStoreGameId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpArtUrl: String
          _tmpArtUrl = _stmt.getText(_columnIndexOfArtUrl)
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpSelectedDlcs: String
          _tmpSelectedDlcs = _stmt.getText(_columnIndexOfSelectedDlcs)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpTaskType: String
          _tmpTaskType = _stmt.getText(_columnIndexOfTaskType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpBytesDownloaded: Long
          _tmpBytesDownloaded = _stmt.getLong(_columnIndexOfBytesDownloaded)
          val _tmpBytesTotal: Long
          _tmpBytesTotal = _stmt.getLong(_columnIndexOfBytesTotal)
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = DownloadRecord(_tmpId,_tmpStore,_tmpStoreGameId,_tmpTitle,_tmpArtUrl,_tmpInstallPath,_tmpSelectedDlcs,_tmpLanguage,_tmpTaskType,_tmpStatus,_tmpBytesDownloaded,_tmpBytesTotal,_tmpErrorMessage,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts records with the given status using a single aggregate row instead of loading them.
   */
  public override suspend fun countByStatus(status: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM download_records WHERE status = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, status)
        val _result: Int
        // COUNT(*) yields one row even when nothing matches, so this branch normally reads a count
        // of 0 or more.
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns the count as a 64-bit integer, which is narrowed to Int for the DAO's
          // return type.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Only reached if the aggregate produced no row; the method then reports 0 instead of
          // failing.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with the given id as a writable transaction; deleting an id that does not
   * exist changes nothing and raises no error.
   */
  public override suspend fun deleteById(id: Long) {
    val _sql: String = "DELETE FROM download_records WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        // A single step executes the DELETE; its return value is ignored and no changed-row count
        // is reported to the caller.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every record whose status is one of the three listed values and returns how many rows
   * were deleted.
   */
  public override suspend fun deleteFinished(): Int {
    // The three status strings are fixed in the SQL, so records with any other status, including
    // null-free custom values, are kept. Example: 3 COMPLETE, 1 FAILED and 2 other rows leave the
    // 2 other rows and return 4.
    val _sql: String = "DELETE FROM download_records WHERE status IN ('COMPLETE', 'CANCELLED', 'FAILED')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        // Reads SQLite's change count for the statement just stepped on this connection, inside
        // the same transaction, so it reflects only this DELETE.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every record from oldStatus to newStatus in one statement, stamping each changed row
   * with now, and returns the number of rows changed.
   */
  public override suspend fun replaceStatus(
    oldStatus: String,
    newStatus: String,
    now: Long,
  ): Int {
    // Example: three rows with oldStatus all get newStatus and updated_at = now, and 3 is
    // returned; with no matching rows nothing changes and 0 is returned.
    val _sql: String = "UPDATE download_records SET status = ?, updated_at = ? WHERE status = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, newStatus)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindText(_argIndex, oldStatus)
        _stmt.step()
        // The count is taken after step() so it covers this UPDATE; reading it before the
        // statement runs would report the previous statement's changes.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status, updated_at and error_message on the row with the given id and returns the number
   * of rows changed, 0 when the id matches nothing.
   */
  public override suspend fun updateStatus(
    id: Long,
    status: String,
    error: String?,
    now: Long,
  ): Int {
    // error_message is always overwritten, so passing a null error clears any earlier message
    // rather than keeping it.
    val _sql: String = "UPDATE download_records SET status = ?, updated_at = ?, error_message = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        // A null error is bound as SQL NULL, mirroring how the insert and update adapters store a
        // missing message.
        if (error == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, error)
        }
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        // Callers can use the returned count to tell whether the id existed, since a missing id is
        // not an error here.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records download progress for one row, setting bytes_total and updated_at and usually
   * bytes_downloaded, and returns the number of rows changed.
   */
  public override suspend fun updateProgress(
    id: Long,
    bytesDownloaded: Long,
    bytesTotal: Long,
    now: Long,
  ): Int {
    // With an unchanged total, a smaller downloaded count does not overwrite the stored one
    val _sql: String = "UPDATE download_records SET bytes_downloaded = CASE WHEN ? = bytes_total AND ? < bytes_downloaded THEN bytes_downloaded ELSE ? END, bytes_total = ?, updated_at = ? WHERE id = ?"
    // Runs as a writable transaction, so the CASE read of the old values and the write happen
    // without another write slipping between them.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // bytesTotal fills placeholders 1 and 4 and bytesDownloaded fills 2 and 3, matching where
        // each appears in the SQL text. Example with stored total 1000 and downloaded 600: (400,
        // 1000) keeps 600; (700, 1000) stores 700; (400, 2000) stores 400 with total 2000.
        _stmt.bindLong(_argIndex, bytesTotal)
        _argIndex = 2
        _stmt.bindLong(_argIndex, bytesDownloaded)
        _argIndex = 3
        _stmt.bindLong(_argIndex, bytesDownloaded)
        _argIndex = 4
        _stmt.bindLong(_argIndex, bytesTotal)
        _argIndex = 5
        _stmt.bindLong(_argIndex, now)
        _argIndex = 6
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        // In SQLite every expression in an UPDATE sees the row as it was before the statement, so
        // the CASE compares against the old bytes_total even though the same statement sets a new
        // one.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports which type converter classes this DAO needs from the database.
   */
  public companion object {
    /**
     * The list is empty because every field is read and written as a plain Long or String, so no
     * conversion classes are involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
