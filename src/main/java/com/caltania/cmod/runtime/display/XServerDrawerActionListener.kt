/*
 * Declares the callbacks through which the drawer UI reports each user action to its host, one
 * method per control. List pickers pass an Int position, index or mode, toggles pass a Boolean,
 * and sliders pass an Int or Float value. The meaning and range of each number is set by the
 * implementer and the drawer code, not by this interface. Several methods report only whether a
 * card or pane is expanded or visible.
 */
package com.caltania.cmod.runtime.display

interface XServerDrawerActionListener {
    fun onActionSelected(itemId: Int)

    fun onInputControlsProfileSelected(position: Int)

    fun onInputControlsEditClick()

    fun onInputControlsStyleSelected(position: Int)

    fun onInputControlsLabelThemeSelected(index: Int)

    fun onInputControlsShowOverlayChanged(enabled: Boolean)

    fun onInputControlsOverlayOpacityChanged(value: Float)

    fun onInputControlsTapToClickChanged(enabled: Boolean)

    fun onInputControlsTouchscreenHapticsChanged(enabled: Boolean)

    fun onInputControlsGamepadVibrationChanged(enabled: Boolean)

    /**
     * Unlike the other mode callbacks, the rumble mode arrives as a String rather than an Int.
     */
    fun onInputControlsGcmRumbleModeChanged(mode: String)

    fun onRtsGesturesToggled(enabled: Boolean)

    fun onRtsGesturesEditClick()

    /**
     * Frame rate and resolution arrive as Int indices, while quality is a separate Int and
     * recordUI is a flag.
     */
    fun onRecordStart(
        fpsIndex: Int,
        resolutionIndex: Int,
        quality: Int,
        recordUI: Boolean,
    )

    /**
     * Bringing to front and ending a process identify it by name, whereas onTaskManagerSetAffinity
     * uses a numeric pid.
     */
    fun onTaskManagerBringToFront(processName: String)

    fun onTaskManagerEndProcess(processName: String)

    /**
     * The affinity for the given pid is passed as a single Int mask.
     */
    fun onTaskManagerSetAffinity(
        pid: Int,
        mask: Int,
    )

    fun onTaskManagerNewTask(taskName: String)

    fun onTaskManagerCpuExpandedChanged(expanded: Boolean)

    fun onTaskManagerVisibilityChanged(visible: Boolean)

    fun onLogsClear()

    fun onLogsShare()

    fun onLogsPauseChanged(paused: Boolean)

    fun onLogsPaneVisibilityChanged(visible: Boolean)

    fun onHUDElementToggled(
        index: Int,
        enabled: Boolean,
    )

    fun onHUDScaleChanged(scale: Float)

    fun onHUDTransparencyChanged(alpha: Float)

    fun onHUDCardExpandedChanged(expanded: Boolean)

    // Vivid shader
    fun onVividEnabledChanged(enabled: Boolean)

    fun onVividStrengthChanged(strength: Int)

    // Temperature / Tint
    fun onTemperatureChanged(value: Int)

    fun onTintChanged(value: Int)

    // Contrast / Gamma
    fun onContrastChanged(value: Int)

    fun onGammaChanged(value: Int)

    // Saturation / Brightness
    fun onSaturationChanged(value: Int)

    fun onBrightnessChanged(value: Int)

    // Sharpen
    fun onSharpenEnabledChanged(enabled: Boolean)

    fun onSharpenStrengthChanged(value: Int)

    // Pixelation
    fun onPixelateEnabledChanged(enabled: Boolean)

    fun onPixelateBlockChanged(blockSize: Int)

    // Scanlines
    fun onScanlinesEnabledChanged(enabled: Boolean)

    fun onScanlinesIntensityChanged(intensity: Int)

    // SGSR Super Resolution
    fun onSGSREnabledChanged(enabled: Boolean)

    fun onSGSRSharpnessChanged(sharpness: Int)

    // Scale filter
    fun onScaleFilterSelected(mode: Int)

    // Color Profiles
    fun onColorProfileSelected(mode: Int)

    fun onColorBlindSelected(mode: Int)

    // Screen Effects expander + reset
    fun onScreenEffectsCardExpandedChanged(expanded: Boolean)

    /**
     * Takes no arguments, so the implementer alone decides which effect values the reset restores.
     */
    fun onResetEffects()

    // Output
    fun onOutputResolutionSelected(index: Int)

    fun onOutputRefreshRateSelected(index: Int)

    fun onOutputGameModeToggled(enabled: Boolean)

    fun onOutputCastClick()

    fun onOutputReturnToPhone()

    fun onOutputAspectModeSelected(mode: Int)

    fun onScreenTouchModeChanged(mode: Int)

    fun onOutputSwapToDisplay()

    // Viture glasses
    fun onOutputViture3D(on: Boolean)

    fun onOutputVitureBrightness(level: Int)

    fun onOutputVitureVolume(level: Int)

    fun onOutputVitureFilm(level: Int)

    // FPS limit
    fun onFPSLimitChanged(fps: Int)

    fun onFrametimeNumericChanged(showNumeric: Boolean)

    // Gesture profile
    fun onGestureProfileSelected(position: Int)

    // Cursor Speed
    fun onCursorSpeedChanged(speed: Float)

    // Gyroscope Mouse
    fun onGyroMouseEnabledChanged(enabled: Boolean)

    fun onGyroMouseScaleChanged(scale: Float)

    // Gyroscope
    fun onGyroscopeEnabledChanged(enabled: Boolean)

    fun onGyroscopeModeSelected(position: Int)

    fun onGyroscopeActivatorSelected(position: Int)

    fun onGyroscopeCardExpandedChanged(expanded: Boolean)

    /**
     * true reports that manual orientation is chosen.
     */
    fun onGyroOrientationModeChanged(hasManualOrientation: Boolean)

    fun onInvertGyroXChanged(invert: Boolean)

    fun onInvertGyroYChanged(invert: Boolean)

    fun onGyroXSensitivityChanged(value: Float)

    fun onGyroYSensitivityChanged(value: Float)

    fun onGyroSmoothingChanged(value: Float)

    fun onGyroDeadzoneChanged(value: Float)

    // Right Stick as Gyroscope
    fun onRightStickGyroChanged(enabled: Boolean)

    fun onRightStickSensitivityChanged(value: Float)

    // Dual-series battery
    fun onDualSeriesBatteryChanged(enabled: Boolean)

    // HUD appearance
    fun onHUDBackgroundAlphaDecoupledChanged(decoupled: Boolean)

    /**
     * Pairs with onHUDBackgroundAlphaDecoupledChanged and is a separate callback from
     * onHUDTransparencyChanged.
     */
    fun onHUDBackgroundTransparencyChanged(alpha: Float)
}
