package com.caltania.cmod.feature.stores.steam.wnsteam

/** The end of a sign-in: on success the account's refresh token and ids, else a message. */
data class WnAuthResult(
    val success: Boolean,
    val accountName: String,
    val refreshToken: String = "",
    val steamId64: Long = 0L,
    val message: String = "",
)
