/*
 * Keeps one synced Steam Cloud file list per appId: insert replaces an app's earlier list, and
 * deleteAll empties the table for every app.
 */
package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.caltania.cmod.feature.stores.steam.data.FileChangeLists

/** Queries of the per-app Steam Cloud file lists. */
@Dao
interface FileChangeListsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(fileChangeList: FileChangeLists)

    /**
     * Null when no list was ever stored for appId.
     */
    @Query("SELECT * FROM app_file_change_lists WHERE appId = :appId")
    suspend fun getByAppId(appId: Int): FileChangeLists?

    @Query("DELETE from app_file_change_lists")
    suspend fun deleteAll()
}
