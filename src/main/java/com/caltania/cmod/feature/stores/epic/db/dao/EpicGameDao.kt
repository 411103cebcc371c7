package com.caltania.cmod.feature.stores.epic.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.caltania.cmod.feature.stores.epic.data.EpicGame

/** Queries of the Epic library. */
@Dao
interface EpicGameDao {
    /** Stores [game]; an id of 0 gets a new row id, which is returned. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(game: EpicGame): Long

    @Update
    suspend fun update(game: EpicGame)

    @Query("SELECT * FROM epic_games WHERE id = :appId")
    suspend fun getById(appId: Int): EpicGame?

    @Query("SELECT * FROM epic_games")
    suspend fun getAll(): List<EpicGame>
}
