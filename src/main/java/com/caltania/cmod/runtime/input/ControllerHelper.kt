package com.caltania.cmod.runtime.input

import android.view.InputDevice

/** Looks at the attached input devices for game controllers. */
object ControllerHelper {
    /** Sony's USB vendor id, which every PlayStation controller reports. */
    private const val SONY_VENDOR_ID = 0x054C

    private fun controllers(): List<InputDevice> =
        InputDevice.getDeviceIds().toList().mapNotNull { InputDevice.getDevice(it) }.filter { device ->
            !device.isVirtual &&
                (device.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
                    device.sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK)
        }

    /** True when a gamepad or joystick is attached. */
    fun isControllerConnected(): Boolean = controllers().isNotEmpty()

    /** True when the first attached controller is a PlayStation one, so button hints show its glyphs. */
    fun isPlayStationController(): Boolean = controllers().firstOrNull()?.vendorId == SONY_VENDOR_ID
}
