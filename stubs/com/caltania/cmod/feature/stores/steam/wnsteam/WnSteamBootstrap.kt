package com.caltania.cmod.feature.stores.steam.wnsteam

import org.json.JSONObject

/**
 * Stand-in for the native start-up of the Steam client library: reads back the persona the client
 * state holds (see [WnLibSteamClient]) and stops it by dropping that state's file from use.
 */
object WnSteamBootstrap {
    private fun state(): JSONObject? =
        WnLibSteamClient.stateFile?.takeIf { it.isFile }?.let { JSONObject(it.readText()) }

    @JvmStatic
    fun personaName(): String? = state()?.optString("personaName")?.takeIf { it.isNotEmpty() }

    @JvmStatic
    fun personaState(): Int = state()?.optInt("personaState") ?: 0

    @JvmStatic
    fun stop() {
        WnLibSteamClient.stateFile = null
    }
}
