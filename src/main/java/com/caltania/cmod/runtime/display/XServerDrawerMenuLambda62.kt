/*
 * Captures a float setting's title, summary, current value, allowed range and step count, plus
 * change, focus and done callbacks. When Compose invokes it, these go to drawerLambda62 along with
 * the Composer and change flags.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.runtime.Composer
import kotlin.ranges.ClosedFloatingPointRange

/** Lambda adapter that forwards its captured values to the drawer lambda body. */
class XServerDrawerMenuLambda62(
    private val title: String,
    private val summary: String,
    private val value: Float,
    private val valueRange: ClosedFloatingPointRange<Float>,
    private val steps: Int,
    private val onValueChange: (Float) -> Unit,
    private val onFocus: () -> Unit,
    private val onDone: () -> Unit,
    private val unit: Float?,
    private val value1: Int,
    private val value2: Int
) : (Composer?, Int) -> Unit {
    override fun invoke(c: Composer?, changed: Int) {
        // unit is a nullable Float and passes through as is. onFocus and onDone share a type, so
        // their positions must match drawerLambda62's parameters.
        drawerLambda62(
            title,
            summary,
            value,
            valueRange,
            steps,
            onValueChange,
            onFocus,
            onDone,
            unit,
            value1,
            value2,
            c,
            changed)
    }
}
