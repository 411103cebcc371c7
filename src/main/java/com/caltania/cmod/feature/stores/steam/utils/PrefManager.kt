/*
 * Holds the app's settings and Steam account fields in one private SharedPreferences file. Each
 * property reads or writes its own key and falls back to a fixed default when the key is absent.
 * Writes go through apply, so the in-memory value changes at once and reaches disk later.
 * CloudSyncManager reads the refresh token and Steam ids to back up a login, and sets them when it
 * restores one.
 */
package com.caltania.cmod.feature.stores.steam.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's persisted settings and account state, backed by SharedPreferences. [init] runs once
 * from the Application before anything reads a value.
 */
object PrefManager {
    /**
     * Stored values are found only under this file name, so renaming it would start every setting
     * from its default.
     */
    private const val PREFS_NAME = "PluviaPreferences"
    /**
     * Any getter or setter used before init throws, because lateinit has no value yet.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // The application context is used, so this object never keeps an Activity alive.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** The language games are downloaded and run in. */
    var containerLanguage: String
        get() = prefs.getString("container_language", "english") ?: "english"
        set(value) = prefs.edit().putString("container_language", value).apply()

    var steamUserSteamId64: Long
        get() = prefs.getLong("steam_user_steam_id64", 0L)
        set(value) = prefs.edit().putLong("steam_user_steam_id64", value).apply()

    var steamUserAccountId: Int
        get() = prefs.getInt("steam_user_account_id", 0)
        set(value) = prefs.edit().putInt("steam_user_account_id", value).apply()

    var steamUserName: String
        get() = prefs.getString("steam_user_name", "") ?: ""
        set(value) = prefs.edit().putString("steam_user_name", value).apply()

    var steamUserAvatarHash: String
        get() = prefs.getString("steam_user_avatar_hash", "") ?: ""
        set(value) = prefs.edit().putString("steam_user_avatar_hash", value).apply()

    /** Base URL that replaces every Epic host when set (a server on this machine); empty means Epic's own hosts. */
    var epicApiBaseUrl: String
        get() = prefs.getString("epic_api_base_url", "") ?: ""
        set(value) = prefs.edit().putString("epic_api_base_url", value).apply()

    /**
     * Empty means there is no Steam login; CloudSyncManager backs up a Steam login only when this
     * is non-empty.
     */
    var refreshToken: String
        get() = prefs.getString("refresh_token", "") ?: ""
        set(value) = prefs.edit().putString("refresh_token", value).apply()

    /** The presence the user chose, as an EPersonaState code. */
    var personaState: Int
        get() = prefs.getInt("persona_state", 1)
        set(value) = prefs.edit().putInt("persona_state", value).apply()

    var chatServiceEnabled: Boolean
        get() = prefs.getBoolean("chat_service_enabled", true)
        set(value) = prefs.edit().putBoolean("chat_service_enabled", value).apply()

    /**
     * The chat flags are written through these setters and read through the read-only properties
     * below, so each pair must use the same key string.
     */
    fun setChatNotificationsEnabled(enabled: Boolean) = prefs.edit().putBoolean("chat_notifications_enabled", enabled).apply()

    fun setChatHeadsEnabled(enabled: Boolean) = prefs.edit().putBoolean("chat_heads_enabled", enabled).apply()

    fun setChatHeadsAutoHide(enabled: Boolean) = prefs.edit().putBoolean("chat_heads_auto_hide", enabled).apply()

    fun setChatInGameEnabled(enabled: Boolean) = prefs.edit().putBoolean("chat_in_game_enabled", enabled).apply()

    fun setChatStayRunningOnExit(enabled: Boolean) = prefs.edit().putBoolean("chat_stay_running_on_exit", enabled).apply()

    /**
     * The defaults differ per flag: notifications and in-game chat are on until set, while chat
     * heads, auto-hide and staying running are off.
     */
    val chatNotificationsEnabled: Boolean get() = prefs.getBoolean("chat_notifications_enabled", true)
    val chatHeadsEnabled: Boolean get() = prefs.getBoolean("chat_heads_enabled", false)
    val chatHeadsAutoHide: Boolean get() = prefs.getBoolean("chat_heads_auto_hide", false)
    val chatInGameEnabled: Boolean get() = prefs.getBoolean("chat_in_game_enabled", true)
    val chatStayRunningOnExit: Boolean get() = prefs.getBoolean("chat_stay_running_on_exit", false)
}
