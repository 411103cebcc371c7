package com.caltania.cmod.feature.stores.steam.db.converters

import androidx.room.TypeConverter
import com.caltania.cmod.feature.stores.steam.data.UFS
import com.caltania.cmod.feature.stores.steam.enums.AppType
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts the app fields that have no plain column type: the app type as its Steam code, and the
 * cloud-save settings as a JSON object.
 */
class AppConverter {
    @TypeConverter
    fun fromAppType(type: AppType): Int = type.code

    @TypeConverter
    fun toAppType(code: Int): AppType = AppType.from(code)

    @TypeConverter
    fun fromUFS(ufs: UFS): String =
        JSONObject()
            .put("quota", ufs.quota)
            .put("maxNumFiles", ufs.maxNumFiles)
            .put("saveFilePatterns", JSONArray(ufs.saveFilePatterns))
            .toString()

    @TypeConverter
    fun toUFS(value: String): UFS {
        if (value.isBlank()) return UFS()
        val json = JSONObject(value)
        val patterns = json.optJSONArray("saveFilePatterns") ?: JSONArray()
        return UFS(
            quota = json.optLong("quota"),
            maxNumFiles = json.optInt("maxNumFiles"),
            saveFilePatterns = List(patterns.length()) { patterns.getString(it) },
        )
    }
}
