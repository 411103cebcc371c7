/*
 * Keeps a fixed set of arguments for a composable block and replays them on each invoke. The
 * captured values, including the three `$$dirty` integers, go unchanged to the top-level
 * storeGameDetailScreenLambda26, followed by the Composer and Int received as p1 and p2.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

/** Re-invokes the composable with its captured arguments when its scope recomposes. */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:function-signature")
class StoreGameDetailScreenLambda26(
    val `$displayPrimary`: String,
    val `$showDebugActions`: Boolean,
    val `$usesXemuCompatibilityTab`: Boolean,
    val `$navigateToTab`: (StoreGameDetailTab) -> Unit,
    val `$activePaneRegistry`: PaneNavRegistry?,
    val `$cachedIds`: Boolean,
    val `$isLoading`: Boolean,
    val `$isInstalled`: Boolean,
    val `$isUpdateAvailable`: Boolean,
    val `$hasSaveData`: Boolean,
    val `$showSaveBackupNotConfigured`: Boolean,
    val `$onSave`: () -> Unit,
    val `$onSupport`: () -> Unit,
    val `$onAction`: () -> Unit,
    val `$$dirty`: Int,
    val `$$dirty1`: Int,
    val `$$dirty2`: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Arguments are passed by position, so this order must match storeGameDetailScreenLambda26's
     * parameters exactly. The casts on p1 and p2 are unchecked, so a value that is not a Composer,
     * or a null or non-Int p2, fails at the cast.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ) = com.caltania.cmod.app.shell.storeGameDetailScreenLambda26(
        `$displayPrimary`,
        `$showDebugActions`,
        `$usesXemuCompatibilityTab`,
        `$navigateToTab`,
        `$activePaneRegistry`,
        `$cachedIds`,
        `$isLoading`,
        `$isInstalled`,
        `$isUpdateAvailable`,
        `$hasSaveData`,
        `$showSaveBackupNotConfigured`,
        `$onSave`,
        `$onSupport`,
        `$onAction`,
        `$$dirty`,
        `$$dirty1`,
        `$$dirty2`,
        p1 as Composer,
        p2 as Int,
    )
}
