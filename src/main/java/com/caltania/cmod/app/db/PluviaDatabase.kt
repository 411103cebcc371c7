/*
 * Declares the Room database that holds the store library tables, Steam's licence and install
 * records and the download queue, and hands out one shared instance per process. Callers reach
 * each table through the abstract DAO accessors, which Room implements. PluviaApp opens the
 * database at start by passing itself, and after that any code can call getInstance() without a
 * Context. The instance is created lazily under a lock and published through a volatile field.
 */
package com.caltania.cmod.app.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.caltania.cmod.app.db.download.DownloadRecord
import com.caltania.cmod.app.db.download.DownloadRecordDao
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.db.dao.EpicGameDao
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.db.dao.GOGGameDao
import com.caltania.cmod.feature.stores.steam.data.AppInfo
import com.caltania.cmod.feature.stores.steam.data.CachedLicense
import com.caltania.cmod.feature.stores.steam.data.ChangeNumbers
import com.caltania.cmod.feature.stores.steam.data.DownloadingAppInfo
import com.caltania.cmod.feature.stores.steam.data.EncryptedAppTicket
import com.caltania.cmod.feature.stores.steam.data.FileChangeLists
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.data.SteamLicense
import com.caltania.cmod.feature.stores.steam.db.dao.AppInfoDao
import com.caltania.cmod.feature.stores.steam.db.dao.CachedLicenseDao
import com.caltania.cmod.feature.stores.steam.db.dao.ChangeNumbersDao
import com.caltania.cmod.feature.stores.steam.db.dao.DownloadingAppInfoDao
import com.caltania.cmod.feature.stores.steam.db.dao.EncryptedAppTicketDao
import com.caltania.cmod.feature.stores.steam.db.dao.FileChangeListsDao
import com.caltania.cmod.feature.stores.steam.db.dao.SteamAppDao
import com.caltania.cmod.feature.stores.steam.db.dao.SteamLicenseDao

/**
 * The app's one Room database (schema 7): the store libraries, Steam's licence, install and cloud
 * bookkeeping, and the download queue. Room builds [PluviaDatabase_Impl] for it.
 */
@Database(
    entities = [
        AppInfo::class, CachedLicense::class, ChangeNumbers::class, EncryptedAppTicket::class,
        FileChangeLists::class, SteamApp::class, SteamLicense::class, EpicGame::class,
        GOGGame::class, DownloadingAppInfo::class, DownloadRecord::class,
    ],
    version = 7,
)
abstract class PluviaDatabase : RoomDatabase() {
    /**
     * Each accessor returns the DAO for one group of the entities listed above; all of them share
     * this database's connection and schema version.
     */
    abstract fun epicGameDao(): EpicGameDao

    abstract fun gogGameDao(): GOGGameDao

    abstract fun steamLicenseDao(): SteamLicenseDao

    abstract fun steamAppDao(): SteamAppDao

    abstract fun appChangeNumbersDao(): ChangeNumbersDao

    abstract fun appFileChangeListsDao(): FileChangeListsDao

    abstract fun appInfoDao(): AppInfoDao

    abstract fun cachedLicenseDao(): CachedLicenseDao

    abstract fun encryptedAppTicketDao(): EncryptedAppTicketDao

    abstract fun downloadingAppInfoDao(): DownloadingAppInfoDao

    /**
     * PluviaApp passes this DAO to DownloadCoordinator.init at start, so the coordinator's queue
     * rows live in this database file.
     */
    abstract fun downloadRecordDao(): DownloadRecordDao

    companion object {
        /** File name of the database in the app's databases folder. */
        const val DATABASE_NAME = "pluvia.db"

        /**
         * Volatile lets a thread that skips the lock see an instance another thread stored under
         * it.
         */
        @Volatile
        private var instance: PluviaDatabase? = null

        /**
         * The process-wide database, opened on first call from [context]'s application context.
         * Later calls may leave [context] out; without one before the first open this throws.
         */
        fun getInstance(context: Context? = null): PluviaDatabase =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from building two databases. Only the application context is kept.
                // For example, getInstance(app) opens the database and a later getInstance()
                // returns the same object, but a first call of getInstance() with no Context fails
                // in checkNotNull with the message above.
                instance ?: Room.databaseBuilder(
                    checkNotNull(context) { "PluviaDatabase is not open yet: pass a Context" }.applicationContext,
                    PluviaDatabase::class.java,
                    DATABASE_NAME,
                ).build().also { instance = it }
            }
    }
}
