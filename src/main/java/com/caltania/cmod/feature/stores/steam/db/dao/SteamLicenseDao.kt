/*
 * Declares the Room queries on steam_license, which SteamLicenseDao_Impl implements with prepared
 * statements.
 */
package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.caltania.cmod.feature.stores.steam.data.SteamLicense

/** Queries of the Steam licences the account holds. */
@Dao
interface SteamLicenseDao {
    /**
     * A licence whose packageId is already stored replaces that row as a whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(licenses: List<SteamLicense>)

    /**
     * Replaces the list rather than appending to it; the Impl writes it as one text value.
     */
    @Query("UPDATE steam_license SET app_ids = :appIds WHERE packageId = :packageId")
    suspend fun updateApps(packageId: Int, appIds: List<Int>)

    /**
     * Does the same replacement as updateApps, for the depot id list.
     */
    @Query("UPDATE steam_license SET depot_ids = :depotIds WHERE packageId = :packageId")
    suspend fun updateDepots(packageId: Int, depotIds: List<Int>)

    /** Number of licences whose app list holds [appId]. */
    @Query("SELECT COUNT(*) FROM steam_license WHERE ',' || app_ids || ',' LIKE '%,' || :appId || ',%'")
    suspend fun countLicensesForApp(appId: Int): Int

    @Query("DELETE FROM steam_license")
    suspend fun deleteAll()
}
