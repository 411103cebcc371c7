package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.caltania.cmod.feature.stores.steam.data.CachedLicense

/** Queries of the cached Steam licences. */
@Dao
interface CachedLicenseDao {
    @Insert
    suspend fun insertAll(licenses: List<CachedLicense>)

    @Query("SELECT * FROM cached_license")
    suspend fun getAll(): List<CachedLicense>

    @Query("DELETE FROM cached_license")
    suspend fun deleteAll()
}
