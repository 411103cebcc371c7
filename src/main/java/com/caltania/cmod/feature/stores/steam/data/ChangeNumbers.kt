package com.caltania.cmod.feature.stores.steam.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Last Steam Cloud change number seen for an app (table app_change_numbers). */
@Entity(tableName = "app_change_numbers")
data class ChangeNumbers(
    @PrimaryKey val appId: Int?,
    val changeNumber: Long?,
)
