package com.caltania.cmod.feature.stores.steam.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.caltania.cmod.feature.stores.steam.enums.AppType

/**
 * A Steam app row (table steam_app). Text columns that hold store data the app keeps as received
 * (depots, branches, assets, config) stay raw JSON text. [installPath] and [gameSource] are no
 * columns: the library sets them on the rows it builds for Epic, GOG and custom games.
 */
@Entity(tableName = "steam_app")
data class SteamApp(
    @PrimaryKey val id: Int,
    @ColumnInfo("package_id") val packageId: Int = 0,
    @ColumnInfo("owner_account_id") val ownerAccountId: String = "",
    @ColumnInfo("license_flags") val licenseFlags: Int = 0,
    @ColumnInfo("received_pics") val receivedPics: Boolean = false,
    @ColumnInfo("last_change_number") val lastChangeNumber: Long = 0L,
    @ColumnInfo("depots") val depots: String = "",
    @ColumnInfo("branches") val branches: String = "",
    @ColumnInfo("name") val name: String = "",
    @ColumnInfo("type") val type: AppType = AppType.invalid,
    @ColumnInfo("os_list") val osList: Int = 0,
    @ColumnInfo("release_state") val releaseState: Int = 0,
    @ColumnInfo("release_date") val releaseDate: Long = 0L,
    @ColumnInfo("metacritic_score") val metacriticScore: Int = 0,
    @ColumnInfo("metacritic_full_url") val metacriticFullUrl: String = "",
    @ColumnInfo("logo_hash") val logoHash: String = "",
    @ColumnInfo("logo_small_hash") val logoSmallHash: String = "",
    @ColumnInfo("icon_hash") val iconHash: String = "",
    @ColumnInfo("client_icon_hash") val clientIconHash: String = "",
    @ColumnInfo("client_tga_hash") val clientTgaHash: String = "",
    @ColumnInfo("small_capsule") val smallCapsule: String = "",
    @ColumnInfo("header_image") val headerImage: String = "",
    @ColumnInfo("library_assets") val libraryAssets: String = "",
    @ColumnInfo("primary_genre") val primaryGenre: Int = 0,
    @ColumnInfo("review_score") val reviewScore: Int = 0,
    @ColumnInfo("review_percentage") val reviewPercentage: Int = 0,
    @ColumnInfo("controller_support") val controllerSupport: Int = 0,
    @ColumnInfo("demo_of_app_id") val demoOfAppId: Int = 0,
    @ColumnInfo("developer") val developer: String = "",
    @ColumnInfo("publisher") val publisher: String = "",
    @ColumnInfo("homepage_url") val homepageUrl: String = "",
    @ColumnInfo("game_manual_url") val gameManualUrl: String = "",
    @ColumnInfo("load_all_before_launch") val loadAllBeforeLaunch: Boolean = false,
    @ColumnInfo("dlc_app_ids") val dlcAppIds: List<Int> = emptyList(),
    @ColumnInfo("is_free_app") val isFreeApp: Boolean = false,
    @ColumnInfo("dlc_for_app_id") val dlcForAppId: Int = 0,
    @ColumnInfo("must_own_app_to_purchase") val mustOwnAppToPurchase: Boolean = false,
    @ColumnInfo("dlc_available_on_store") val dlcAvailableOnStore: Boolean = false,
    @ColumnInfo("optional_dlc") val optionalDlc: Boolean = false,
    @ColumnInfo("game_dir") val gameDir: String = "",
    @ColumnInfo("install_script") val installScript: String = "",
    @ColumnInfo("no_servers") val noServers: Boolean = false,
    @ColumnInfo("order") val order: Boolean = false,
    @ColumnInfo("primary_cache") val primaryCache: Int = 0,
    @ColumnInfo("valid_os_list") val validOsList: Int = 0,
    @ColumnInfo("third_party_cd_key") val thirdPartyCdKey: Boolean = false,
    @ColumnInfo("visible_only_when_installed") val visibleOnlyWhenInstalled: Boolean = false,
    @ColumnInfo("visible_only_when_subscribed") val visibleOnlyWhenSubscribed: Boolean = false,
    @ColumnInfo("launch_eula_url") val launchEulaUrl: String = "",
    @ColumnInfo("require_default_install_folder") val requireDefaultInstallFolder: Boolean = false,
    @ColumnInfo("content_type") val contentType: Int = 0,
    @ColumnInfo("install_dir") val installDir: String = "",
    @ColumnInfo("use_launch_cmd_line") val useLaunchCmdLine: Boolean = false,
    @ColumnInfo("launch_without_workshop_updates") val launchWithoutWorkshopUpdates: Boolean = false,
    @ColumnInfo("use_mms") val useMms: Boolean = false,
    @ColumnInfo("install_script_signature") val installScriptSignature: String = "",
    @ColumnInfo("install_script_override") val installScriptOverride: Boolean = false,
    @ColumnInfo("config") val config: String = "",
    @ColumnInfo("ufs") val ufs: UFS = UFS(),
    @Ignore val installPath: String = "",
    @Ignore val gameSource: String = "Steam",
) {
    /** The app's library hero image on Steam's CDN. */
    fun getHeroUrl(): String = "https://shared.steamstatic.com/store_item_assets/steam/apps/$id/library_hero.jpg"
}
