/*
 * Captures an icon, text, alpha, click handler and several color values, and hands them in the
 * same order to storeGameDetailScreenLambda8 each time it is invoked.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

/** Re-invokes the composable with its captured arguments when its scope recomposes. */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:function-signature")
class StoreGameDetailScreenLambda8(
    val `$icon`: ImageVector,
    val `$text`: String,
    val `$alpha`: Float,
    val `$onClick`: () -> Unit,
    val `$leadingFg`: Long,
    val `$trailingIcon`: Int?,
    val `$trailingFg`: Int?,
    val `$iconTint`: Int,
    val `$textColor`: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Unlike the other two wrappers, this one captures no `$$dirty` value, so the only Int
     * forwarded is p2. The call fails at the cast if p1 is not a Composer or if p2 is not a
     * non-null Int.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ) = com.caltania.cmod.app.shell.storeGameDetailScreenLambda8(
        `$icon`,
        `$text`,
        `$alpha`,
        `$onClick`,
        `$leadingFg`,
        `$trailingIcon`,
        `$trailingFg`,
        `$iconTint`,
        `$textColor`,
        p1 as Composer,
        p2 as Int,
    )
}
