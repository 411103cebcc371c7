package com.caltania.cmod.feature.stores.epic.db.converters

import androidx.room.TypeConverter
import org.json.JSONArray

/**
 * Stores a list of strings as one JSON array text value, so entries may hold commas or quotes.
 */
class EpicConverter {
    @TypeConverter
    fun fromList(list: List<String>): String = JSONArray(list).toString()

    @TypeConverter
    fun toList(value: String): List<String> {
        if (value.isBlank()) return emptyList()
        val array = JSONArray(value)
        return List(array.length()) { array.getString(it) }
    }
}
