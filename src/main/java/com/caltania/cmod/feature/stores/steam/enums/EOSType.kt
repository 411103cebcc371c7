package com.caltania.cmod.feature.stores.steam.enums

/**
 * The operating system type reported to Steam, with its protocol code.
 */
enum class EOSType(private val code: Int) {
    AndroidUnknown(-500),
    ;

    fun code(): Int = code
}
