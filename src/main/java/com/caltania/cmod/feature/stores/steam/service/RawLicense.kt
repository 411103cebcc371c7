/*
 * Holds one license record as an immutable internal data class with ids, timestamps, minute limits
 * and usage, flags, country, territory and access token.
 */
package com.caltania.cmod.feature.stores.steam.service

internal data class RawLicense(
    val packageId: Int,
    val changeNumber: Int,
    val timeCreated: Long,
    val timeNextProcess: Long,
    val minuteLimit: Int,
    val minutesUsed: Int,
    val paymentMethod: Int,
    val flags: Int,
    val purchaseCountryCode: String,
    val licenseType: Int,
    val territoryCode: Int,
    val accessToken: Long,
    val ownerId: Int,
    val masterPackageId: Int,
)
