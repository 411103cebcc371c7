package com.caltania.cmod.feature.stores.epic.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.caltania.cmod.feature.stores.steam.enums.AppType

/**
 * A game of the Epic library (table epic_games). [id] is a local row id (0 gets a new one); Epic
 * itself names the game by [appName] and [catalogId].
 */
@Entity(tableName = "epic_games")
data class EpicGame(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo("catalog_id") val catalogId: String = "",
    @ColumnInfo("app_name") val appName: String = "",
    @ColumnInfo("title") val title: String = "",
    @ColumnInfo("namespace") val namespace: String = "",
    @ColumnInfo("developer") val developer: String = "",
    @ColumnInfo("publisher") val publisher: String = "",
    @ColumnInfo("is_installed") val isInstalled: Boolean = false,
    @ColumnInfo("install_path") val installPath: String = "",
    @ColumnInfo("platform") val platform: String = "",
    @ColumnInfo("version") val version: String = "",
    @ColumnInfo("executable") val executable: String = "",
    @ColumnInfo("install_size") val installSize: Long = 0L,
    @ColumnInfo("download_size") val downloadSize: Long = 0L,
    @ColumnInfo("art_cover") val artCover: String = "",
    @ColumnInfo("art_square") val artSquare: String = "",
    @ColumnInfo("art_logo") val artLogo: String = "",
    @ColumnInfo("art_portrait") val artPortrait: String = "",
    @ColumnInfo("can_run_offline") val canRunOffline: Boolean = false,
    @ColumnInfo("requires_ot") val requiresOT: Boolean = false,
    @ColumnInfo("cloud_save_enabled") val cloudSaveEnabled: Boolean = false,
    @ColumnInfo("save_folder") val saveFolder: String = "",
    @ColumnInfo("cloud_include_list") val cloudIncludeList: List<String> = emptyList(),
    @ColumnInfo("cloud_exclude_list") val cloudExcludeList: List<String> = emptyList(),
    @ColumnInfo("third_party_managed_app") val thirdPartyManagedApp: String = "",
    @ColumnInfo("is_ea_managed") val isEAManaged: Boolean = false,
    @ColumnInfo("is_dlc") val isDLC: Boolean = false,
    @ColumnInfo("base_game_app_name") val baseGameAppName: String = "",
    @ColumnInfo("description") val description: String = "",
    @ColumnInfo("release_date") val releaseDate: String = "",
    @ColumnInfo("genres") val genres: List<String> = emptyList(),
    @ColumnInfo("tags") val tags: List<String> = emptyList(),
    @ColumnInfo("last_played") val lastPlayed: Long = 0L,
    @ColumnInfo("play_time") val playTime: Long = 0L,
    @ColumnInfo("type") val type: AppType = AppType.game,
    @ColumnInfo("eos_catalog_item_id") val eosCatalogItemId: String = "",
    @ColumnInfo("eos_app_id") val eosAppId: String = "",
) {
    /** Square art, else the cover. */
    val iconUrl: String
        get() = artSquare.ifEmpty { artCover }

    /** Cover art, else the portrait; null when the game has neither. */
    val primaryImageUrl: String?
        get() = artCover.ifEmpty { artPortrait }.ifEmpty { null }
}
