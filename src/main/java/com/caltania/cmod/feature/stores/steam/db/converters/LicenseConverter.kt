package com.caltania.cmod.feature.stores.steam.db.converters

import androidx.room.TypeConverter

/**
 * Stores a list of ids as one comma-separated text value, e.g. [10, 20] as "10,20" and an empty
 * list as "". steam_license's app_ids is matched against this form in SQL, so it must not change.
 */
class LicenseConverter {
    @TypeConverter
    fun fromIntList(list: List<Int>): String = list.joinToString(",")

    @TypeConverter
    fun toIntList(value: String): List<Int> =
        if (value.isEmpty()) emptyList() else value.split(',').map { it.trim().toInt() }
}
