package com.caltania.cmod.feature.stores.steam.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A Steam download in progress and the DLC ids chosen with it (table downloading_app_info). */
@Entity(tableName = "downloading_app_info")
data class DownloadingAppInfo(
    @PrimaryKey val appId: Int,
    val dlcAppIds: List<Int> = emptyList(),
)
