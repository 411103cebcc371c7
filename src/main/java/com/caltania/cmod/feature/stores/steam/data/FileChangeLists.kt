package com.caltania.cmod.feature.stores.steam.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Steam Cloud file list of an app as last synced, kept as its JSON text (table app_file_change_lists). */
@Entity(tableName = "app_file_change_lists")
data class FileChangeLists(
    @PrimaryKey val appId: Int?,
    val userFileInfo: String,
)
