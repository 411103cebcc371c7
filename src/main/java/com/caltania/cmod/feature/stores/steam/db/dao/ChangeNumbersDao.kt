/*
 * Reads and writes one change number per app, keyed on appId. Inserts replace any stored row, the
 * query updates leave missing apps untouched, and the deletes remove one app's row or every row.
 */
package com.caltania.cmod.feature.stores.steam.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.caltania.cmod.feature.stores.steam.data.ChangeNumbers

/** Queries of the per-app Steam Cloud change numbers. */
@Dao
interface ChangeNumbersDao {
    /**
     * REPLACE on the appId key: a second insert for the same app overwrites the first, so each app
     * keeps one row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(changeNumber: ChangeNumbers)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(changeNumbers: List<ChangeNumbers>)

    @Delete
    suspend fun delete(changeNumber: ChangeNumbers)

    /**
     * Matches the row by appId; when no row has that id, nothing changes.
     */
    @Update
    suspend fun update(changeNumber: ChangeNumbers)

    /** Stores [changeNumber] for [appId], replacing the one stored before. */
    @Transaction
    suspend fun insert(appId: Int, changeNumber: Long) {
        // Goes through the replacing insert above, so it works whether or not the app has a row
        // yet.
        insert(ChangeNumbers(appId, changeNumber))
    }

    @Query("SELECT * FROM app_change_numbers WHERE appId = :appId")
    suspend fun getByAppId(appId: Int): ChangeNumbers?

    @Query("SELECT * FROM app_change_numbers")
    suspend fun getAll(): List<ChangeNumbers>

    @Query("DELETE FROM app_change_numbers WHERE appId = :appId")
    suspend fun deleteByAppId(appId: Int)

    /**
     * Unlike insert(appId, changeNumber), this changes nothing for an app with no stored row.
     */
    @Query("UPDATE app_change_numbers SET changeNumber = :newChangeNumber WHERE appId = :appId")
    suspend fun updateChangeNumber(appId: Int, newChangeNumber: Long)

    @Query("DELETE from app_change_numbers")
    suspend fun deleteAll()
}
