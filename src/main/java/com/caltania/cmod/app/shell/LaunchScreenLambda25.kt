/*
 * Binds an icon, title, alpha, click handler, color and two changed integers, and forwards them to
 * launchScreenContent25 with the caller's Composer and Int.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

class LaunchScreenLambda25(
    val icon: ImageVector,
    val title: String,
    val alpha: Float,
    val onClick: () -> Unit,
    val color: Long,
    val changed: Int,
    val changed2: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // The captured values go first, and p0 and p1 go last.
        launchScreenContent25(
            icon,
            title,
            alpha,
            onClick,
            color,
            changed,
            changed2,
            p0,
            p1
        )
    }
}
