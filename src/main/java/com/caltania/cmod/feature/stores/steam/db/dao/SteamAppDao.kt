package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.caltania.cmod.feature.stores.steam.data.SteamApp

/** Queries of the Steam apps the account knows. */
@Dao
interface SteamAppDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(apps: List<SteamApp>)

    @Update
    suspend fun update(app: SteamApp)

    @Query("SELECT * FROM steam_app WHERE id = :appId")
    suspend fun findApp(appId: Int): SteamApp?

    /** DLC apps of [appId] that have depots of their own to download. */
    @Query("SELECT * FROM steam_app WHERE dlc_for_app_id = :appId AND depots NOT IN ('', '{}')")
    suspend fun findDownloadableDLCApps(appId: Int): List<SteamApp>?

    @Query("SELECT * FROM steam_app")
    suspend fun getAllAsList(): List<SteamApp>

    @Query("SELECT id FROM steam_app")
    suspend fun getAllAppIds(): List<Int>

    /** Those of [appIds] that have a row. */
    @Query("SELECT id FROM steam_app WHERE id IN (:appIds)")
    suspend fun findExistingIds(appIds: List<Int>): List<Int>

    @Query("UPDATE steam_app SET package_id = :packageId WHERE id IN (:appIds)")
    suspend fun setPackageIdForApps(appIds: List<Int>, packageId: Int)

    @Query("DELETE FROM steam_app")
    suspend fun deleteAll()
}
