/*
 * Wraps a nested (Composer, Int) -> Unit content lambda together with an enabled flag, a click
 * handler and a color. It replays them into launchScreenContent3 with the caller's Composer and
 * Int.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer

class LaunchScreenLambda3(
    val enabled: Boolean,
    val onClick: () -> Unit,
    val color: Long,
    val content: Function2<Composer, Int, Unit>,
    val changed: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        launchScreenContent3(
            enabled,
            onClick,
            color,
            content,
            changed,
            p0,
            p1
        )
    }
}
