package com.caltania.cmod.feature.stores.gog.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.caltania.cmod.feature.stores.steam.enums.AppType

/**
 * A game of the GOG library (table gog_games), keyed by GOG's product id. [exclude] hides a row
 * from the library lists without deleting it.
 */
@Entity(tableName = "gog_games")
data class GOGGame(
    @PrimaryKey val id: String,
    @ColumnInfo("title") val title: String = "",
    @ColumnInfo("slug") val slug: String = "",
    @ColumnInfo("download_size") val downloadSize: Long = 0L,
    @ColumnInfo("install_size") val installSize: Long = 0L,
    @ColumnInfo("is_installed") val isInstalled: Boolean = false,
    @ColumnInfo("install_path") val installPath: String = "",
    @ColumnInfo("image_url") val imageUrl: String = "",
    @ColumnInfo("hero_image_url") val heroImageUrl: String = "",
    @ColumnInfo("icon_url") val iconUrl: String = "",
    @ColumnInfo("description") val description: String = "",
    @ColumnInfo("release_date") val releaseDate: String = "",
    @ColumnInfo("developer") val developer: String = "",
    @ColumnInfo("publisher") val publisher: String = "",
    @ColumnInfo("genres") val genres: List<String> = emptyList(),
    @ColumnInfo("languages") val languages: List<String> = emptyList(),
    @ColumnInfo("last_played") val lastPlayed: Long = 0L,
    @ColumnInfo("play_time") val playTime: Long = 0L,
    @ColumnInfo("type") val type: AppType = AppType.game,
    @ColumnInfo("exclude", defaultValue = "0") val exclude: Boolean = false,
)
