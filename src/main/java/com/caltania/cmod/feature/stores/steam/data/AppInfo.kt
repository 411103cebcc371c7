package com.caltania.cmod.feature.stores.steam.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Install record of a Steam app (table app_info): whether its download finished, and which depots
 * and DLC depots are on disk.
 */
@Entity(tableName = "app_info")
data class AppInfo(
    @PrimaryKey val id: Int,
    @ColumnInfo("is_downloaded") val isDownloaded: Boolean = false,
    @ColumnInfo("downloaded_depots") val downloadedDepots: List<Int> = emptyList(),
    @ColumnInfo("dlc_depots") val dlcDepots: List<Int> = emptyList(),
)
