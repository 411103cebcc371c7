package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.caltania.cmod.feature.stores.steam.data.AppInfo

/** Queries of the Steam install records. */
@Dao
interface AppInfoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(appInfo: AppInfo)

    /** The install record of [appId], downloaded or not; null when there is none. */
    @Query("SELECT * FROM app_info WHERE id = :appId")
    suspend fun getInstalledApp(appId: Int): AppInfo?

    /** Ids of the apps whose download finished. */
    @Query("SELECT id FROM app_info WHERE is_downloaded = 1")
    suspend fun getAllInstalledAppIds(): List<Int>

    @Query("DELETE FROM app_info WHERE id = :appId")
    suspend fun deleteApp(appId: Int)
}
