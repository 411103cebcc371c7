/*
 * Defines how the app's SQLite database of eleven entity tables, plus Room's own master table, is
 * built, checked and accessed through Room. When the file is opened, Room takes the delegate from
 * createOpenDelegate. That delegate creates every table on a fresh file, validates each table
 * against the expected layout after migrations, and starts the invalidation tracker. The same
 * eleven table names appear in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so a change to one table touches all five. DAO
 * objects are built lazily, one per database instance, and each receives this instance as its
 * database.
 */
package com.caltania.cmod.app.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import com.caltania.cmod.app.db.download.DownloadRecordDao
import com.caltania.cmod.app.db.download.DownloadRecordDao_Impl
import com.caltania.cmod.feature.stores.epic.db.dao.EpicGameDao
import com.caltania.cmod.feature.stores.epic.db.dao.EpicGameDao_Impl
import com.caltania.cmod.feature.stores.gog.db.dao.GOGGameDao
import com.caltania.cmod.feature.stores.gog.db.dao.GOGGameDao_Impl
import com.caltania.cmod.feature.stores.steam.db.dao.AppInfoDao
import com.caltania.cmod.feature.stores.steam.db.dao.AppInfoDao_Impl
import com.caltania.cmod.feature.stores.steam.db.dao.CachedLicenseDao
import com.caltania.cmod.feature.stores.steam.db.dao.CachedLicenseDao_Impl
import com.caltania.cmod.feature.stores.steam.db.dao.ChangeNumbersDao
import com.caltania.cmod.feature.stores.steam.db.dao.ChangeNumbersDao_Impl
import com.caltania.cmod.feature.stores.steam.db.dao.DownloadingAppInfoDao
import com.caltania.cmod.feature.stores.steam.db.dao.DownloadingAppInfoDao_Impl
import com.caltania.cmod.feature.stores.steam.db.dao.EncryptedAppTicketDao
import com.caltania.cmod.feature.stores.steam.db.dao.EncryptedAppTicketDao_Impl
import com.caltania.cmod.feature.stores.steam.db.dao.FileChangeListsDao
import com.caltania.cmod.feature.stores.steam.db.dao.FileChangeListsDao_Impl
import com.caltania.cmod.feature.stores.steam.db.dao.SteamAppDao
import com.caltania.cmod.feature.stores.steam.db.dao.SteamAppDao_Impl
import com.caltania.cmod.feature.stores.steam.db.dao.SteamLicenseDao
import com.caltania.cmod.feature.stores.steam.db.dao.SteamLicenseDao_Impl

import kotlin.reflect.KClass

@Suppress(
    "NAME_SHADOWING",
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "RemoveRedundantQualifierName",
)
/**
 * Concrete database for PluviaDatabase. Each abstract DAO accessor of the parent is answered from
 * one of the lazy fields below, and the protected overrides give Room the schema, tracker and
 * converter details it asks for while it builds and opens the instance.
 */
public class PluviaDatabase_Impl : PluviaDatabase() {
    /**
     * Each DAO field is a Kotlin lazy in its default synchronized mode. The DAO is built on its
     * first request, and every later call, from any thread, gets that same object. Construction
     * passes this database so the DAO runs its statements through it.
     */
    private val _epicGameDao: Lazy<EpicGameDao> = lazy {
        EpicGameDao_Impl(this)
    }

    /**
     * Same lazy pattern: a GOGGameDao_Impl exists only after gogGameDao is first called, so
     * building the database itself never builds any DAO.
     */
    private val _gOGGameDao: Lazy<GOGGameDao> = lazy {
        GOGGameDao_Impl(this)
    }

    private val _steamLicenseDao: Lazy<SteamLicenseDao> = lazy {
        SteamLicenseDao_Impl(this)
    }

    private val _steamAppDao: Lazy<SteamAppDao> = lazy {
        SteamAppDao_Impl(this)
    }

    private val _changeNumbersDao: Lazy<ChangeNumbersDao> = lazy {
        ChangeNumbersDao_Impl(this)
    }

    private val _fileChangeListsDao: Lazy<FileChangeListsDao> = lazy {
        FileChangeListsDao_Impl(this)
    }

    private val _appInfoDao: Lazy<AppInfoDao> = lazy {
        AppInfoDao_Impl(this)
    }

    private val _cachedLicenseDao: Lazy<CachedLicenseDao> = lazy {
        CachedLicenseDao_Impl(this)
    }

    private val _encryptedAppTicketDao: Lazy<EncryptedAppTicketDao> = lazy {
        EncryptedAppTicketDao_Impl(this)
    }

    private val _downloadingAppInfoDao: Lazy<DownloadingAppInfoDao> = lazy {
        DownloadingAppInfoDao_Impl(this)
    }

    /**
     * The download_records DAO follows the same pattern. None of these lambdas runs during
     * construction, even though each one captures this instance.
     */
    private val _downloadRecordDao: Lazy<DownloadRecordDao> = lazy {
        DownloadRecordDao_Impl(this)
    }

    /**
     * Builds the object Room consults when the file is opened. It creates tables on a new file,
     * drops them on a destructive rebuild, runs hooks around migration and checks the resulting
     * schema.
     */
    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // Passes schema version 7, the identity hash that createAllTables writes into
        // room_master_table, and a second hash given as the legacy identity hash. On open, Room
        // compares the stored hash with these two and refuses a file whose hash matches neither.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7,
                "9f90d4491695b6c037bedf21bea486b3", "5f15cce4858b90960434f376ebcd18d6") {
            // Runs only CREATE ... IF NOT EXISTS statements and one INSERT OR REPLACE, so running
            // it against a file that already holds some of these tables neither fails nor
            // duplicates the master row. Order matters in one place: the unique index must follow
            // the creation of download_records, which it refers to.
            public override fun createAllTables(connection: SQLiteConnection) {
                // app_info's INTEGER id is the single-column primary key, so it aliases SQLite's
                // rowid and each id value can appear at most once.
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `app_info` (`id` INTEGER NOT NULL, `is_downloaded` INTEGER NOT NULL, `downloaded_depots` TEXT NOT NULL, `dlc_depots` TEXT NOT NULL, PRIMARY KEY(`id`))")
                // AUTOINCREMENT makes SQLite record the highest id ever issued in sqlite_sequence,
                // so ids are never reused. With ids 1 to 5 present, deleting row 5 and inserting
                // again gives 6, not 5.
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `cached_license` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `license_json` TEXT NOT NULL)")
                // Unlike most tables, appId and changeNumber carry no NOT NULL. Because appId is
                // an INTEGER PRIMARY KEY, inserting a row with a null appId does not store null;
                // SQLite assigns a fresh rowid instead, normally one above the current largest, so
                // a largest appId of 10 yields 11.
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `app_change_numbers` (`appId` INTEGER, `changeNumber` INTEGER, PRIMARY KEY(`appId`))")
                // encrypted_ticket is the only BLOB column in the schema. Every other column of
                // encrypted_app_ticket is a NOT NULL integer, and app_id as primary key allows one
                // row per app id.
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `encrypted_app_ticket` (`app_id` INTEGER NOT NULL, `result` INTEGER NOT NULL, `ticket_version_no` INTEGER NOT NULL, `crc_encrypted_ticket` INTEGER NOT NULL, `cb_encrypted_user_data` INTEGER NOT NULL, `cb_encrypted_app_ownership_ticket` INTEGER NOT NULL, `encrypted_ticket` BLOB NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`app_id`))")
                // app_file_change_lists repeats the nullable INTEGER PRIMARY KEY layout of
                // app_change_numbers, while userFileInfo must always be present.
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `app_file_change_lists` (`appId` INTEGER, `userFileInfo` TEXT NOT NULL, PRIMARY KEY(`appId`))")
                // steam_app holds one row per id across 59 columns, all NOT NULL. The column named
                // order is a reserved SQL word, so every statement that names it, here and in any
                // hand-written query, must keep it quoted, as the backticks do here.
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `steam_app` (`id` INTEGER NOT NULL, `package_id` INTEGER NOT NULL, `owner_account_id` TEXT NOT NULL, `license_flags` INTEGER NOT NULL, `received_pics` INTEGER NOT NULL, `last_change_number` INTEGER NOT NULL, `depots` TEXT NOT NULL, `branches` TEXT NOT NULL, `name` TEXT NOT NULL, `type` INTEGER NOT NULL, `os_list` INTEGER NOT NULL, `release_state` INTEGER NOT NULL, `release_date` INTEGER NOT NULL, `metacritic_score` INTEGER NOT NULL, `metacritic_full_url` TEXT NOT NULL, `logo_hash` TEXT NOT NULL, `logo_small_hash` TEXT NOT NULL, `icon_hash` TEXT NOT NULL, `client_icon_hash` TEXT NOT NULL, `client_tga_hash` TEXT NOT NULL, `small_capsule` TEXT NOT NULL, `header_image` TEXT NOT NULL, `library_assets` TEXT NOT NULL, `primary_genre` INTEGER NOT NULL, `review_score` INTEGER NOT NULL, `review_percentage` INTEGER NOT NULL, `controller_support` INTEGER NOT NULL, `demo_of_app_id` INTEGER NOT NULL, `developer` TEXT NOT NULL, `publisher` TEXT NOT NULL, `homepage_url` TEXT NOT NULL, `game_manual_url` TEXT NOT NULL, `load_all_before_launch` INTEGER NOT NULL, `dlc_app_ids` TEXT NOT NULL, `is_free_app` INTEGER NOT NULL, `dlc_for_app_id` INTEGER NOT NULL, `must_own_app_to_purchase` INTEGER NOT NULL, `dlc_available_on_store` INTEGER NOT NULL, `optional_dlc` INTEGER NOT NULL, `game_dir` TEXT NOT NULL, `install_script` TEXT NOT NULL, `no_servers` INTEGER NOT NULL, `order` INTEGER NOT NULL, `primary_cache` INTEGER NOT NULL, `valid_os_list` INTEGER NOT NULL, `third_party_cd_key` INTEGER NOT NULL, `visible_only_when_installed` INTEGER NOT NULL, `visible_only_when_subscribed` INTEGER NOT NULL, `launch_eula_url` TEXT NOT NULL, `require_default_install_folder` INTEGER NOT NULL, `content_type` INTEGER NOT NULL, `install_dir` TEXT NOT NULL, `use_launch_cmd_line` INTEGER NOT NULL, `launch_without_workshop_updates` INTEGER NOT NULL, `use_mms` INTEGER NOT NULL, `install_script_signature` TEXT NOT NULL, `install_script_override` INTEGER NOT NULL, `config` TEXT NOT NULL, `ufs` TEXT NOT NULL, PRIMARY KEY(`id`))")
                // steam_license is keyed by packageId, which is written in camel case while its
                // other columns use underscores. Queries must use each name exactly as it appears
                // here. All sixteen columns are NOT NULL.
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `steam_license` (`packageId` INTEGER NOT NULL, `last_change_number` INTEGER NOT NULL, `time_created` INTEGER NOT NULL, `time_next_process` INTEGER NOT NULL, `minute_limit` INTEGER NOT NULL, `minutes_used` INTEGER NOT NULL, `payment_method` INTEGER NOT NULL, `license_flags` INTEGER NOT NULL, `purchase_code` TEXT NOT NULL, `license_type` INTEGER NOT NULL, `territory_code` INTEGER NOT NULL, `access_token` INTEGER NOT NULL, `owner_account_id` TEXT NOT NULL, `master_package_id` INTEGER NOT NULL, `app_ids` TEXT NOT NULL, `depot_ids` TEXT NOT NULL, PRIMARY KEY(`packageId`))")
                // epic_games takes its key from AUTOINCREMENT rather than from store data, so this
                // schema places no uniqueness rule on catalog_id or app_name; only id is unique.
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `epic_games` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `catalog_id` TEXT NOT NULL, `app_name` TEXT NOT NULL, `title` TEXT NOT NULL, `namespace` TEXT NOT NULL, `developer` TEXT NOT NULL, `publisher` TEXT NOT NULL, `is_installed` INTEGER NOT NULL, `install_path` TEXT NOT NULL, `platform` TEXT NOT NULL, `version` TEXT NOT NULL, `executable` TEXT NOT NULL, `install_size` INTEGER NOT NULL, `download_size` INTEGER NOT NULL, `art_cover` TEXT NOT NULL, `art_square` TEXT NOT NULL, `art_logo` TEXT NOT NULL, `art_portrait` TEXT NOT NULL, `can_run_offline` INTEGER NOT NULL, `requires_ot` INTEGER NOT NULL, `cloud_save_enabled` INTEGER NOT NULL, `save_folder` TEXT NOT NULL, `cloud_include_list` TEXT NOT NULL, `cloud_exclude_list` TEXT NOT NULL, `third_party_managed_app` TEXT NOT NULL, `is_ea_managed` INTEGER NOT NULL, `is_dlc` INTEGER NOT NULL, `base_game_app_name` TEXT NOT NULL, `description` TEXT NOT NULL, `release_date` TEXT NOT NULL, `genres` TEXT NOT NULL, `tags` TEXT NOT NULL, `last_played` INTEGER NOT NULL, `play_time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `eos_catalog_item_id` TEXT NOT NULL, `eos_app_id` TEXT NOT NULL)")
                // gog_games is keyed by a TEXT id, so it has an ordinary primary key rather than a
                // rowid alias, and NOT NULL forbids a null id. exclude is the only column in the
                // schema with a DEFAULT: an INSERT that leaves it out stores 0.
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `gog_games` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `slug` TEXT NOT NULL, `download_size` INTEGER NOT NULL, `install_size` INTEGER NOT NULL, `is_installed` INTEGER NOT NULL, `install_path` TEXT NOT NULL, `image_url` TEXT NOT NULL, `hero_image_url` TEXT NOT NULL, `icon_url` TEXT NOT NULL, `description` TEXT NOT NULL, `release_date` TEXT NOT NULL, `developer` TEXT NOT NULL, `publisher` TEXT NOT NULL, `genres` TEXT NOT NULL, `languages` TEXT NOT NULL, `last_played` INTEGER NOT NULL, `play_time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `exclude` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
                // downloading_app_info holds one row per appId, and here appId is NOT NULL, unlike
                // the two change tables above.
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `downloading_app_info` (`appId` INTEGER NOT NULL, `dlcAppIds` TEXT NOT NULL, PRIMARY KEY(`appId`))")
                // error_message is the only nullable column in download_records. Every other
                // field, including both byte counters, created_at and updated_at, must be given on
                // insert.
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS `download_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `store` TEXT NOT NULL, `store_game_id` TEXT NOT NULL, `title` TEXT NOT NULL, `art_url` TEXT NOT NULL, `install_path` TEXT NOT NULL, `selected_dlcs` TEXT NOT NULL, `language` TEXT NOT NULL, `task_type` TEXT NOT NULL, `status` TEXT NOT NULL, `bytes_downloaded` INTEGER NOT NULL, `bytes_total` INTEGER NOT NULL, `error_message` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)")
                // The unique index allows at most one download_records row per pair of store and
                // store_game_id. A second insert with the same pair breaks the constraint, and the
                // outcome depends on the conflict strategy of the inserting statement. Different
                // store_game_id values under one store can coexist.
                connection.execSQL(
                        "CREATE UNIQUE INDEX IF NOT EXISTS `index_download_records_store_store_game_id` ON `download_records` (`store`, `store_game_id`)")
                // room_master_table is Room's bookkeeping table. It is left out of dropAllTables,
                // the invalidation tracker and clearAllTables.
                connection.execSQL(
                        "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE with the fixed key 42 keeps exactly one row in
                // room_master_table and overwrites any earlier hash. The value written must equal
                // the identity hash passed to RoomOpenDelegate above, or the next open fails the
                // hash check.
                connection.execSQL(
                        "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9f90d4491695b6c037bedf21bea486b3')")
            }

            // Drops each of the eleven entity tables, which also removes the unique index on
            // download_records. No foreign keys link the tables, so the order is free.
            // room_master_table stays in place, and a following createAllTables overwrites its
            // row.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `app_info`")
                connection.execSQL("DROP TABLE IF EXISTS `cached_license`")
                connection.execSQL("DROP TABLE IF EXISTS `app_change_numbers`")
                connection.execSQL("DROP TABLE IF EXISTS `encrypted_app_ticket`")
                connection.execSQL("DROP TABLE IF EXISTS `app_file_change_lists`")
                connection.execSQL("DROP TABLE IF EXISTS `steam_app`")
                connection.execSQL("DROP TABLE IF EXISTS `steam_license`")
                connection.execSQL("DROP TABLE IF EXISTS `epic_games`")
                connection.execSQL("DROP TABLE IF EXISTS `gog_games`")
                connection.execSQL("DROP TABLE IF EXISTS `downloading_app_info`")
                connection.execSQL("DROP TABLE IF EXISTS `download_records`")
            }

            // Nothing extra runs after a fresh file's tables are created, so every table starts
            // empty.
            public override fun onCreate(connection: SQLiteConnection) {
            }

            // Each time a connection is opened, the invalidation tracker is set up on it. Without
            // this step, observable queries over these tables would not learn of writes.
            public override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            // Before migrations run, Room's helper removes the sync triggers it keeps for
            // full-text-search tables. None of the tables created above is a full-text-search
            // table.
            public override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            // No work follows migration here. The checks in onValidateSchema are what confirm the
            // migrated layout.
            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Builds the expected TableInfo for each table, reads the live one with read, and
            // compares the two in the same order as createAllTables. It returns at the first table
            // that differs. Room treats a false result as a failed open and reports its message,
            // so passing requires all eleven tables to match.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                // A LinkedHashMap keeps columns in declaration order, which is the order printed
                // in the Expected part of a mismatch message. Map equality itself ignores order.
                val _columnsAppInfo: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                // The Column arguments are name, declared type, notNull, position in the primary
                // key and default value. Here notNull true matches NOT NULL, and 1 marks id as the
                // first and only key column. Every non-key column passes 0.
                _columnsAppInfo.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsAppInfo.put("is_downloaded", TableInfo.Column("is_downloaded", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAppInfo.put("downloaded_depots", TableInfo.Column("downloaded_depots",
                        "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAppInfo.put("dlc_depots", TableInfo.Column("dlc_depots", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                // Empty foreign key and index sets describe app_info as having neither.
                val _foreignKeysAppInfo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesAppInfo: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoAppInfo: TableInfo = TableInfo("app_info", _columnsAppInfo,
                        _foreignKeysAppInfo, _indicesAppInfo)
                // read pulls the table's actual columns, foreign keys and indices from the open
                // connection, so the comparison is made against the file's real state rather than
                // against what createAllTables intended.
                val _existingAppInfo: TableInfo = read(connection, "app_info")
                // Equality covers the table name, each column's type affinity, nullability and key
                // position, and the foreign keys and indices. A column present on only one side
                // also makes the two unequal.
                if (!_infoAppInfo.equals(_existingAppInfo)) {
                    // The message names the table and its entity class and prints both layouts, so
                    // it shows which column or index differs. Returning here skips the check of
                    // every later table.
                    return RoomOpenDelegate.ValidationResult(false,
                            ("app_info(com.caltania.cmod.feature.stores.steam.data.AppInfo).\n"
                                    + " Expected:\n" + _infoAppInfo + "\n" + " Found:\n" +
                            _existingAppInfo))
                }
                // cached_license is checked the same way, with id at key position 1 and
                // license_json required. AUTOINCREMENT is not part of what TableInfo compares.
                val _columnsCachedLicense: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                _columnsCachedLicense.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsCachedLicense.put("license_json", TableInfo.Column("license_json", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysCachedLicense: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesCachedLicense: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoCachedLicense: TableInfo = TableInfo("cached_license", _columnsCachedLicense,
                        _foreignKeysCachedLicense, _indicesCachedLicense)
                val _existingCachedLicense: TableInfo = read(connection, "cached_license")
                if (!_infoCachedLicense.equals(_existingCachedLicense)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            ("cached_license(com.caltania.cmod.feature.stores.steam.data.CachedLicense).\n"
                                    + " Expected:\n" + _infoCachedLicense + "\n" + " Found:\n" +
                            _existingCachedLicense))
                }
                val _columnsAppChangeNumbers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                // notNull false mirrors the missing NOT NULL on appId in createAllTables, so a
                // migration that left appId as NOT NULL would fail validation here.
                _columnsAppChangeNumbers.put("appId", TableInfo.Column("appId", "INTEGER", false, 1,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAppChangeNumbers.put("changeNumber", TableInfo.Column("changeNumber",
                        "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysAppChangeNumbers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesAppChangeNumbers: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoAppChangeNumbers: TableInfo = TableInfo("app_change_numbers",
                        _columnsAppChangeNumbers, _foreignKeysAppChangeNumbers,
                        _indicesAppChangeNumbers)
                // Reading app_change_numbers yields appId at key position 1 with notNull false,
                // and this expectation matches only while the file keeps that nullable key.
                val _existingAppChangeNumbers: TableInfo = read(connection, "app_change_numbers")
                if (!_infoAppChangeNumbers.equals(_existingAppChangeNumbers)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            ("app_change_numbers(com.caltania.cmod.feature.stores.steam.data.ChangeNumbers).\n"
                                    + " Expected:\n" + _infoAppChangeNumbers + "\n" + " Found:\n"
                                    + _existingAppChangeNumbers))
                }
                val _columnsEncryptedAppTicket: MutableMap<String, TableInfo.Column> =
                        LinkedHashMap()
                _columnsEncryptedAppTicket.put("app_id", TableInfo.Column("app_id", "INTEGER", true,
                        1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedAppTicket.put("result", TableInfo.Column("result", "INTEGER", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedAppTicket.put("ticket_version_no",
                        TableInfo.Column("ticket_version_no", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedAppTicket.put("crc_encrypted_ticket",
                        TableInfo.Column("crc_encrypted_ticket", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedAppTicket.put("cb_encrypted_user_data",
                        TableInfo.Column("cb_encrypted_user_data", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedAppTicket.put("cb_encrypted_app_ownership_ticket",
                        TableInfo.Column("cb_encrypted_app_ownership_ticket", "INTEGER", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                // BLOB must match the declared type of encrypted_ticket. A migration that stored
                // it with TEXT affinity would fail this comparison.
                _columnsEncryptedAppTicket.put("encrypted_ticket",
                        TableInfo.Column("encrypted_ticket", "BLOB", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEncryptedAppTicket.put("timestamp", TableInfo.Column("timestamp", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysEncryptedAppTicket: MutableSet<TableInfo.ForeignKey> =
                        mutableSetOf()
                val _indicesEncryptedAppTicket: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoEncryptedAppTicket: TableInfo = TableInfo("encrypted_app_ticket",
                        _columnsEncryptedAppTicket, _foreignKeysEncryptedAppTicket,
                        _indicesEncryptedAppTicket)
                val _existingEncryptedAppTicket: TableInfo = read(connection,
                        "encrypted_app_ticket")
                if (!_infoEncryptedAppTicket.equals(_existingEncryptedAppTicket)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            ("encrypted_app_ticket(com.caltania.cmod.feature.stores.steam.data.EncryptedAppTicket).\n"
                                    + " Expected:\n" + _infoEncryptedAppTicket + "\n" + " Found:\n"
                                    + _existingEncryptedAppTicket))
                }
                val _columnsAppFileChangeLists: MutableMap<String, TableInfo.Column> =
                        LinkedHashMap()
                _columnsAppFileChangeLists.put("appId", TableInfo.Column("appId", "INTEGER", false,
                        1, null, TableInfo.CREATED_FROM_ENTITY))
                // userFileInfo is required even though the key beside it is nullable.
                _columnsAppFileChangeLists.put("userFileInfo", TableInfo.Column("userFileInfo",
                        "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysAppFileChangeLists: MutableSet<TableInfo.ForeignKey> =
                        mutableSetOf()
                val _indicesAppFileChangeLists: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoAppFileChangeLists: TableInfo = TableInfo("app_file_change_lists",
                        _columnsAppFileChangeLists, _foreignKeysAppFileChangeLists,
                        _indicesAppFileChangeLists)
                val _existingAppFileChangeLists: TableInfo = read(connection,
                        "app_file_change_lists")
                if (!_infoAppFileChangeLists.equals(_existingAppFileChangeLists)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            ("app_file_change_lists(com.caltania.cmod.feature.stores.steam.data.FileChangeLists).\n"
                                    + " Expected:\n" + _infoAppFileChangeLists + "\n" + " Found:\n"
                                    + _existingAppFileChangeLists))
                }
                // steam_app's expected layout lists all 59 columns in the same order as its CREATE
                // statement, and only id has a nonzero key position.
                val _columnsSteamApp: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                _columnsSteamApp.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("package_id", TableInfo.Column("package_id", "INTEGER", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("owner_account_id", TableInfo.Column("owner_account_id",
                        "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("license_flags", TableInfo.Column("license_flags", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("received_pics", TableInfo.Column("received_pics", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("last_change_number",
                        TableInfo.Column("last_change_number", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("depots", TableInfo.Column("depots", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("branches", TableInfo.Column("branches", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("type", TableInfo.Column("type", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("os_list", TableInfo.Column("os_list", "INTEGER", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("release_state", TableInfo.Column("release_state", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("release_date", TableInfo.Column("release_date", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("metacritic_score", TableInfo.Column("metacritic_score",
                        "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("metacritic_full_url",
                        TableInfo.Column("metacritic_full_url", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("logo_hash", TableInfo.Column("logo_hash", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("logo_small_hash", TableInfo.Column("logo_small_hash",
                        "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("icon_hash", TableInfo.Column("icon_hash", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("client_icon_hash", TableInfo.Column("client_icon_hash",
                        "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("client_tga_hash", TableInfo.Column("client_tga_hash", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("small_capsule", TableInfo.Column("small_capsule", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("header_image", TableInfo.Column("header_image", "TEXT", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("library_assets", TableInfo.Column("library_assets", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("primary_genre", TableInfo.Column("primary_genre", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("review_score", TableInfo.Column("review_score", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("review_percentage", TableInfo.Column("review_percentage",
                        "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("controller_support",
                        TableInfo.Column("controller_support", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("demo_of_app_id", TableInfo.Column("demo_of_app_id", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("developer", TableInfo.Column("developer", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("publisher", TableInfo.Column("publisher", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("homepage_url", TableInfo.Column("homepage_url", "TEXT", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("game_manual_url", TableInfo.Column("game_manual_url", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("load_all_before_launch",
                        TableInfo.Column("load_all_before_launch", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("dlc_app_ids", TableInfo.Column("dlc_app_ids", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("is_free_app", TableInfo.Column("is_free_app", "INTEGER", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("dlc_for_app_id", TableInfo.Column("dlc_for_app_id", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("must_own_app_to_purchase",
                        TableInfo.Column("must_own_app_to_purchase", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("dlc_available_on_store",
                        TableInfo.Column("dlc_available_on_store", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("optional_dlc", TableInfo.Column("optional_dlc", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("game_dir", TableInfo.Column("game_dir", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("install_script", TableInfo.Column("install_script", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("no_servers", TableInfo.Column("no_servers", "INTEGER", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                // order is compared by name like any other column; the quoting it needs in SQL
                // plays no part in this map.
                _columnsSteamApp.put("order", TableInfo.Column("order", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("primary_cache", TableInfo.Column("primary_cache", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("valid_os_list", TableInfo.Column("valid_os_list", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("third_party_cd_key",
                        TableInfo.Column("third_party_cd_key", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("visible_only_when_installed",
                        TableInfo.Column("visible_only_when_installed", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("visible_only_when_subscribed",
                        TableInfo.Column("visible_only_when_subscribed", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("launch_eula_url", TableInfo.Column("launch_eula_url", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("require_default_install_folder",
                        TableInfo.Column("require_default_install_folder", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("content_type", TableInfo.Column("content_type", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("install_dir", TableInfo.Column("install_dir", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("use_launch_cmd_line",
                        TableInfo.Column("use_launch_cmd_line", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("launch_without_workshop_updates",
                        TableInfo.Column("launch_without_workshop_updates", "INTEGER", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("use_mms", TableInfo.Column("use_mms", "INTEGER", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("install_script_signature",
                        TableInfo.Column("install_script_signature", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("install_script_override",
                        TableInfo.Column("install_script_override", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("config", TableInfo.Column("config", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamApp.put("ufs", TableInfo.Column("ufs", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysSteamApp: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesSteamApp: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoSteamApp: TableInfo = TableInfo("steam_app", _columnsSteamApp,
                        _foreignKeysSteamApp, _indicesSteamApp)
                val _existingSteamApp: TableInfo = read(connection, "steam_app")
                if (!_infoSteamApp.equals(_existingSteamApp)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            ("steam_app(com.caltania.cmod.feature.stores.steam.data.SteamApp).\n" +
                                    " Expected:\n" + _infoSteamApp + "\n" + " Found:\n" +
                            _existingSteamApp))
                }
                val _columnsSteamLicense: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                // packageId is key position 1 for steam_license and must keep its exact camel-case
                // spelling, since the column maps are compared by their string keys.
                _columnsSteamLicense.put("packageId", TableInfo.Column("packageId", "INTEGER", true,
                        1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamLicense.put("last_change_number",
                        TableInfo.Column("last_change_number", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamLicense.put("time_created", TableInfo.Column("time_created", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamLicense.put("time_next_process",
                        TableInfo.Column("time_next_process", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamLicense.put("minute_limit", TableInfo.Column("minute_limit", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamLicense.put("minutes_used", TableInfo.Column("minutes_used", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamLicense.put("payment_method", TableInfo.Column("payment_method",
                        "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamLicense.put("license_flags", TableInfo.Column("license_flags",
                        "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamLicense.put("purchase_code", TableInfo.Column("purchase_code", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamLicense.put("license_type", TableInfo.Column("license_type", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamLicense.put("territory_code", TableInfo.Column("territory_code",
                        "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamLicense.put("access_token", TableInfo.Column("access_token", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamLicense.put("owner_account_id",
                        TableInfo.Column("owner_account_id", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamLicense.put("master_package_id",
                        TableInfo.Column("master_package_id", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamLicense.put("app_ids", TableInfo.Column("app_ids", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsSteamLicense.put("depot_ids", TableInfo.Column("depot_ids", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysSteamLicense: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesSteamLicense: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoSteamLicense: TableInfo = TableInfo("steam_license",
                        _columnsSteamLicense, _foreignKeysSteamLicense, _indicesSteamLicense)
                val _existingSteamLicense: TableInfo = read(connection, "steam_license")
                if (!_infoSteamLicense.equals(_existingSteamLicense)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            ("steam_license(com.caltania.cmod.feature.stores.steam.data.SteamLicense).\n"
                                    + " Expected:\n" + _infoSteamLicense + "\n" + " Found:\n" +
                            _existingSteamLicense))
                }
                val _columnsEpicGames: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                // epic_games, like cached_license, expects id at key position 1, followed by 36
                // further NOT NULL columns.
                _columnsEpicGames.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("catalog_id", TableInfo.Column("catalog_id", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("app_name", TableInfo.Column("app_name", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("namespace", TableInfo.Column("namespace", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("developer", TableInfo.Column("developer", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("publisher", TableInfo.Column("publisher", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("is_installed", TableInfo.Column("is_installed", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("install_path", TableInfo.Column("install_path", "TEXT", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("platform", TableInfo.Column("platform", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("version", TableInfo.Column("version", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("executable", TableInfo.Column("executable", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("install_size", TableInfo.Column("install_size", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("download_size", TableInfo.Column("download_size", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("art_cover", TableInfo.Column("art_cover", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("art_square", TableInfo.Column("art_square", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("art_logo", TableInfo.Column("art_logo", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("art_portrait", TableInfo.Column("art_portrait", "TEXT", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("can_run_offline", TableInfo.Column("can_run_offline",
                        "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("requires_ot", TableInfo.Column("requires_ot", "INTEGER", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("cloud_save_enabled",
                        TableInfo.Column("cloud_save_enabled", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("save_folder", TableInfo.Column("save_folder", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("cloud_include_list",
                        TableInfo.Column("cloud_include_list", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("cloud_exclude_list",
                        TableInfo.Column("cloud_exclude_list", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("third_party_managed_app",
                        TableInfo.Column("third_party_managed_app", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("is_ea_managed", TableInfo.Column("is_ea_managed", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("is_dlc", TableInfo.Column("is_dlc", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("base_game_app_name",
                        TableInfo.Column("base_game_app_name", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("description", TableInfo.Column("description", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("release_date", TableInfo.Column("release_date", "TEXT", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("genres", TableInfo.Column("genres", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("last_played", TableInfo.Column("last_played", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("play_time", TableInfo.Column("play_time", "INTEGER", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("type", TableInfo.Column("type", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("eos_catalog_item_id",
                        TableInfo.Column("eos_catalog_item_id", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsEpicGames.put("eos_app_id", TableInfo.Column("eos_app_id", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysEpicGames: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesEpicGames: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoEpicGames: TableInfo = TableInfo("epic_games", _columnsEpicGames,
                        _foreignKeysEpicGames, _indicesEpicGames)
                val _existingEpicGames: TableInfo = read(connection, "epic_games")
                if (!_infoEpicGames.equals(_existingEpicGames)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            ("epic_games(com.caltania.cmod.feature.stores.epic.data.EpicGame).\n" +
                                    " Expected:\n" + _infoEpicGames + "\n" + " Found:\n" +
                            _existingEpicGames))
                }
                val _columnsGogGames: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                // gog_games' key is a TEXT column at position 1. Changing its type to INTEGER in
                // only one place would break the comparison.
                _columnsGogGames.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("slug", TableInfo.Column("slug", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("download_size", TableInfo.Column("download_size", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("install_size", TableInfo.Column("install_size", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("is_installed", TableInfo.Column("is_installed", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("install_path", TableInfo.Column("install_path", "TEXT", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("image_url", TableInfo.Column("image_url", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("hero_image_url", TableInfo.Column("hero_image_url", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("icon_url", TableInfo.Column("icon_url", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("description", TableInfo.Column("description", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("release_date", TableInfo.Column("release_date", "TEXT", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("developer", TableInfo.Column("developer", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("publisher", TableInfo.Column("publisher", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("genres", TableInfo.Column("genres", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("languages", TableInfo.Column("languages", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("last_played", TableInfo.Column("last_played", "INTEGER", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("play_time", TableInfo.Column("play_time", "INTEGER", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsGogGames.put("type", TableInfo.Column("type", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                // The default "0" is the text of DEFAULT 0 in the create statement, given as a
                // string, which is the form in which SQLite reports column defaults.
                _columnsGogGames.put("exclude", TableInfo.Column("exclude", "INTEGER", true, 0, "0",
                        TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysGogGames: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesGogGames: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoGogGames: TableInfo = TableInfo("gog_games", _columnsGogGames,
                        _foreignKeysGogGames, _indicesGogGames)
                val _existingGogGames: TableInfo = read(connection, "gog_games")
                if (!_infoGogGames.equals(_existingGogGames)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            ("gog_games(com.caltania.cmod.feature.stores.gog.data.GOGGame).\n" +
                                    " Expected:\n" + _infoGogGames + "\n" + " Found:\n" +
                            _existingGogGames))
                }
                val _columnsDownloadingAppInfo: MutableMap<String, TableInfo.Column> =
                        LinkedHashMap()
                // appId here is NOT NULL and at key position 1, unlike the nullable appId keys of
                // app_change_numbers and app_file_change_lists.
                _columnsDownloadingAppInfo.put("appId", TableInfo.Column("appId", "INTEGER", true, 1,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadingAppInfo.put("dlcAppIds", TableInfo.Column("dlcAppIds", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysDownloadingAppInfo: MutableSet<TableInfo.ForeignKey> =
                        mutableSetOf()
                val _indicesDownloadingAppInfo: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoDownloadingAppInfo: TableInfo = TableInfo("downloading_app_info",
                        _columnsDownloadingAppInfo, _foreignKeysDownloadingAppInfo,
                        _indicesDownloadingAppInfo)
                val _existingDownloadingAppInfo: TableInfo = read(connection,
                        "downloading_app_info")
                if (!_infoDownloadingAppInfo.equals(_existingDownloadingAppInfo)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            ("downloading_app_info(com.caltania.cmod.feature.stores.steam.data.DownloadingAppInfo).\n"
                                    + " Expected:\n" + _infoDownloadingAppInfo + "\n" + " Found:\n"
                                    + _existingDownloadingAppInfo))
                }
                // download_records is checked last, matching its position at the end of
                // createAllTables.
                val _columnsDownloadRecords: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                _columnsDownloadRecords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadRecords.put("store", TableInfo.Column("store", "TEXT", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadRecords.put("store_game_id", TableInfo.Column("store_game_id",
                        "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadRecords.put("title", TableInfo.Column("title", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadRecords.put("art_url", TableInfo.Column("art_url", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadRecords.put("install_path", TableInfo.Column("install_path", "TEXT",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadRecords.put("selected_dlcs", TableInfo.Column("selected_dlcs",
                        "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadRecords.put("language", TableInfo.Column("language", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadRecords.put("task_type", TableInfo.Column("task_type", "TEXT", true,
                        0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadRecords.put("status", TableInfo.Column("status", "TEXT", true, 0,
                        null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadRecords.put("bytes_downloaded",
                        TableInfo.Column("bytes_downloaded", "INTEGER", true, 0, null,
                        TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadRecords.put("bytes_total", TableInfo.Column("bytes_total", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // notNull false mirrors the single nullable column in download_records.
                _columnsDownloadRecords.put("error_message", TableInfo.Column("error_message",
                        "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadRecords.put("created_at", TableInfo.Column("created_at", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDownloadRecords.put("updated_at", TableInfo.Column("updated_at", "INTEGER",
                        true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysDownloadRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                // download_records is the only table expected to carry an index.
                val _indicesDownloadRecords: MutableSet<TableInfo.Index> = mutableSetOf()
                // The index is expected to be unique, over store then store_game_id, both
                // ascending, which mirrors the CREATE UNIQUE INDEX statement in createAllTables.
                _indicesDownloadRecords.add(TableInfo.Index("index_download_records_store_store_game_id",
                        true, listOf("store", "store_game_id"), listOf("ASC", "ASC")))
                val _infoDownloadRecords: TableInfo = TableInfo("download_records",
                        _columnsDownloadRecords, _foreignKeysDownloadRecords,
                        _indicesDownloadRecords)
                val _existingDownloadRecords: TableInfo = read(connection, "download_records")
                if (!_infoDownloadRecords.equals(_existingDownloadRecords)) {
                    return RoomOpenDelegate.ValidationResult(false,
                            ("download_records(com.caltania.cmod.app.db.download.DownloadRecord).\n"
                                    + " Expected:\n" + _infoDownloadRecords + "\n" + " Found:\n" +
                            _existingDownloadRecords))
                }
                // This return is reached only when all eleven tables matched, and the null message
                // means there is nothing to report.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    /**
     * Hands Room the tables whose writes should be tracked. The empty maps state that there are no
     * shadow tables and no views to map onto base tables.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        // The eleven names match the tables in createAllTables. A table left off this list would
        // not be watched for changes by observable queries.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_info", "cached_license",
                "app_change_numbers", "encrypted_app_ticket", "app_file_change_lists", "steam_app",
                "steam_license", "epic_games", "gog_games", "downloading_app_info", "download_records")
    }

    /**
     * Deletes every row from the eleven tables while keeping the tables, the index and
     * room_master_table.
     */
    public override fun clearAllTables(): Unit {
        // false tells performClear that the schema has no foreign keys, matching the empty foreign
        // key sets validated above, so no foreign key checks need deferring while rows are
        // deleted.
        super.performClear(false, "app_info", "cached_license", "app_change_numbers",
                "encrypted_app_ticket", "app_file_change_lists", "steam_app", "steam_license",
                "epic_games", "gog_games", "downloading_app_info", "download_records")
    }

    /**
     * Maps each DAO interface to the converter classes its implementation reports needing. Room
     * uses this map to match those needs against the converters supplied when the database is
     * built.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out Any>>> {
        val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = LinkedHashMap()
        _typeConvertersMap.put(EpicGameDao::class, EpicGameDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(GOGGameDao::class, GOGGameDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(SteamLicenseDao::class, SteamLicenseDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(SteamAppDao::class, SteamAppDao_Impl.getRequiredConverters())
        // ChangeNumbersDao_Impl, like DownloadingAppInfoDao_Impl below, exposes its list as a
        // property rather than a function. The value placed in the map is the same kind of list
        // either way.
        _typeConvertersMap.put(ChangeNumbersDao::class, ChangeNumbersDao_Impl.requiredConverters)
        _typeConvertersMap.put(FileChangeListsDao::class,
                FileChangeListsDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(AppInfoDao::class, AppInfoDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(CachedLicenseDao::class,
                CachedLicenseDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(EncryptedAppTicketDao::class,
                EncryptedAppTicketDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(DownloadingAppInfoDao::class,
                DownloadingAppInfoDao_Impl.requiredConverters)
        _typeConvertersMap.put(DownloadRecordDao::class,
                DownloadRecordDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * Returns an empty set, since no auto-migration needs a spec class, so Room has no spec
     * instances to create or look up.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    public override
            /**
             * Returns no migrations, so moving to schema version 7 from an older one relies only
             * on migrations registered on the builder or on the fallback it is configured with.
             */
            fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
            List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Each accessor reads the matching lazy field, so the first call builds the DAO and later
     * calls return the same instance.
     */
    public override fun epicGameDao(): EpicGameDao = _epicGameDao.value

    public override fun gogGameDao(): GOGGameDao = _gOGGameDao.value

    public override fun steamLicenseDao(): SteamLicenseDao = _steamLicenseDao.value

    public override fun steamAppDao(): SteamAppDao = _steamAppDao.value

    /**
     * Accessor names do not always match DAO type names: appChangeNumbersDao returns
     * ChangeNumbersDao, and appFileChangeListsDao returns FileChangeListsDao.
     */
    public override fun appChangeNumbersDao(): ChangeNumbersDao = _changeNumbersDao.value

    public override fun appFileChangeListsDao(): FileChangeListsDao = _fileChangeListsDao.value

    public override fun appInfoDao(): AppInfoDao = _appInfoDao.value

    public override fun cachedLicenseDao(): CachedLicenseDao = _cachedLicenseDao.value

    public override fun encryptedAppTicketDao(): EncryptedAppTicketDao = _encryptedAppTicketDao.value

    public override fun downloadingAppInfoDao(): DownloadingAppInfoDao =
            _downloadingAppInfoDao.value

    /**
     * downloadRecordDao reaches download_records, the table that carries the unique index on store
     * and store_game_id.
     */
    public override fun downloadRecordDao(): DownloadRecordDao = _downloadRecordDao.value
}
