package com.caltania.cmod.feature.stores.steam.enums

/**
 * A Steam user's presence, with its protocol code.
 */
enum class EPersonaState(private val code: Int) {
    Offline(0),
    Online(1),
    Away(3),
    Invisible(7),
    ;

    fun code(): Int = code

    companion object {
        /** Null for a code this app does not know. */
        fun from(code: Int): EPersonaState? = entries.firstOrNull { it.code == code }
    }
}
