package com.caltania.cmod.runtime.display

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The settings of the display glasses: kept in the app's "glasses" preferences, so they outlive
 * the session, and sent to the glasses (through [GlassesDevice]) on each change.
 */
class GlassesManager(context: Context) {
    data class Settings(val refreshHz: Int, val sunblock: Boolean, val threeD: Boolean)

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _settings =
        MutableStateFlow(
            Settings(
                prefs.getInt(KEY_REFRESH_HZ, 60),
                prefs.getBoolean(KEY_SUNBLOCK, false),
                prefs.getBoolean(KEY_3D, false),
            ),
        )

    /** The current settings; the sheet shows a change once it is saved here. */
    val settings: StateFlow<Settings> = _settings.asStateFlow()

    val brightness: Int get() = prefs.getInt(KEY_BRIGHTNESS, GlassesDevice.BRIGHTNESS_MAX / 2)
    val brightnessMax: Int get() = GlassesDevice.BRIGHTNESS_MAX
    val volume: Int get() = prefs.getInt(KEY_VOLUME, GlassesDevice.VOLUME_MAX / 2)
    val volumeMax: Int get() = GlassesDevice.VOLUME_MAX

    init {
        send()
    }

    /** The attached glasses' model, or an empty name with none attached. */
    fun modelName(): String = GlassesDevice.model.orEmpty()

    fun setRefreshHz(hz: Int) = update { prefs.edit().putInt(KEY_REFRESH_HZ, hz).apply(); it.copy(refreshHz = hz) }

    fun setSunblock(on: Boolean) = update { prefs.edit().putBoolean(KEY_SUNBLOCK, on).apply(); it.copy(sunblock = on) }

    fun set3D(on: Boolean) = update { prefs.edit().putBoolean(KEY_3D, on).apply(); it.copy(threeD = on) }

    fun setBrightness(level: Int) = update { prefs.edit().putInt(KEY_BRIGHTNESS, level).apply(); it }

    fun setVolume(level: Int) = update { prefs.edit().putInt(KEY_VOLUME, level).apply(); it }

    private fun update(change: (Settings) -> Settings) {
        _settings.value = change(_settings.value)
        send()
    }

    private fun send() {
        val s = _settings.value
        GlassesDevice.apply(s.refreshHz, s.sunblock, s.threeD, brightness, volume)
    }

    companion object {
        const val PREFS_NAME = "glasses"
        private const val KEY_REFRESH_HZ = "refresh_hz"
        private const val KEY_SUNBLOCK = "sunblock"
        private const val KEY_3D = "three_d"
        private const val KEY_BRIGHTNESS = "brightness"
        private const val KEY_VOLUME = "volume"
    }
}
