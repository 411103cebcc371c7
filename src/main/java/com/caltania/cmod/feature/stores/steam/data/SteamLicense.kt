package com.caltania.cmod.feature.stores.steam.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A Steam licence (package) the account holds, with the apps and depots it grants (table steam_license). */
@Entity(tableName = "steam_license")
data class SteamLicense(
    @PrimaryKey val packageId: Int,
    @ColumnInfo("last_change_number") val lastChangeNumber: Long = 0L,
    @ColumnInfo("time_created") val timeCreated: Long = 0L,
    @ColumnInfo("time_next_process") val timeNextProcess: Long = 0L,
    @ColumnInfo("minute_limit") val minuteLimit: Int = 0,
    @ColumnInfo("minutes_used") val minutesUsed: Int = 0,
    @ColumnInfo("payment_method") val paymentMethod: Int = 0,
    @ColumnInfo("license_flags") val licenseFlags: Int = 0,
    @ColumnInfo("purchase_code") val purchaseCode: String = "",
    @ColumnInfo("license_type") val licenseType: Int = 0,
    @ColumnInfo("territory_code") val territoryCode: Int = 0,
    @ColumnInfo("access_token") val accessToken: Long = 0L,
    @ColumnInfo("owner_account_id") val ownerAccountId: String = "",
    @ColumnInfo("master_package_id") val masterPackageId: Int = 0,
    @ColumnInfo("app_ids") val appIds: List<Int> = emptyList(),
    @ColumnInfo("depot_ids") val depotIds: List<Int> = emptyList(),
)
