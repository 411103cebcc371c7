package com.caltania.cmod.feature.stores.steam.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A Steam licence as received, kept as JSON text (table cached_license); id 0 gets a new row id. */
@Entity(tableName = "cached_license")
data class CachedLicense(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo("license_json") val licenseJson: String,
)
