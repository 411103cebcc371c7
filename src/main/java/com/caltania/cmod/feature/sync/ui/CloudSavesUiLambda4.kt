/*
 * Captures icon, label, value, tint, modifier, two display switches, a click callback and two
 * integers, then replays cloudSavesUiContent4 with them when invoked.
 */
package com.caltania.cmod.feature.sync.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/** Recomposition lambda that re-invokes the content with its captured arguments. */
class CloudSavesUiLambda4(
    val icon: ImageVector,
    val label: String,
    val value: String,
    val tint: Long,
    val modifier: Modifier,
    val mono: Boolean,
    val multiline: Boolean,
    val onClick: () -> Unit,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * Ten stored values go positionally before composer and flags; mono and multiline share a
     * type, so their order must match the callee's.
     */
    override fun invoke(
        composer: Composer?,
        flags: Int?
    ): Unit = cloudSavesUiContent4(icon,
        label,
        value,
        tint,
        modifier,
        mono,
        multiline,
        onClick,
        changed,
        defaults,
        composer,
        flags)
}
