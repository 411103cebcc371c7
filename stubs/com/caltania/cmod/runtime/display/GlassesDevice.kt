/*
 * STAND-IN for the display glasses attached over USB, which this machine does not have.
 * GlassesManager sends the glasses' settings to it; it keeps the values the glasses were last
 * given, as the glasses' own state, and reports the model of the glasses attached (none until
 * attach is called).
 */
package com.caltania.cmod.runtime.display

object GlassesDevice {
    const val BRIGHTNESS_MAX = 7
    const val VOLUME_MAX = 15

    /** The attached glasses' model name, or null with none attached. */
    var model: String? = null
        private set

    var refreshHz = 60
        private set
    var sunblock = false
        private set
    var threeD = false
        private set
    var brightness = BRIGHTNESS_MAX / 2
        private set
    var volume = VOLUME_MAX / 2
        private set

    fun attach(modelName: String) {
        model = modelName
    }

    fun detach() {
        model = null
    }

    /** Sends a full set of settings to the glasses. */
    fun apply(refreshHz: Int, sunblock: Boolean, threeD: Boolean, brightness: Int, volume: Int) {
        this.refreshHz = refreshHz
        this.sunblock = sunblock
        this.threeD = threeD
        this.brightness = brightness.coerceIn(0, BRIGHTNESS_MAX)
        this.volume = volume.coerceIn(0, VOLUME_MAX)
    }
}
