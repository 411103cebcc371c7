/*
 * Stores the loading flag, subtitle, accent tint, content block and `$$dirty` value, and forwards
 * them with the caller's Composer and Int to storeGameDetailScreenLambda3.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer

/** Re-invokes the composable with its captured arguments when its scope recomposes. */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:function-signature")
class StoreGameDetailScreenLambda3(
    val `$isLoading`: Boolean,
    val `$subtitle`: () -> Unit,
    val `$accentTint`: Long,
    val `$content`: Function2<Any?, Any?, Any?>,
    val `$$dirty`: Int,
) : Function2<Any?, Any?, Any?> {

    /**
     * `$content` is itself a two-argument function and is passed through untouched, not called
     * here.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ) = com.caltania.cmod.app.shell.storeGameDetailScreenLambda3(
        `$isLoading`,
        `$subtitle`,
        `$accentTint`,
        `$content`,
        `$$dirty`,
        p1 as Composer,
        p2 as Int,
    )
}
