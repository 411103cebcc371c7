package com.caltania.cmod.runtime.input.ui

/**
 * The touch-gesture settings of one gesture profile, as the gesture editor shows and saves them.
 * The code that reads its settings is not part of this tree, so it names none.
 */
class TouchGestureConfig
