/*
 * No-argument callback that sets the captured menu-target state to null on every call.
 */
package com.caltania.cmod.shared.android

import androidx.compose.runtime.MutableState
import java.io.File

internal class ClearMenuTarget(
    private val menuTarget: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        menuTarget.value = null
    }
}
