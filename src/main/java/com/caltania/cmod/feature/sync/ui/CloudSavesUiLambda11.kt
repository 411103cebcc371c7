/*
 * Holds every argument of cloudSavesUiContent11 as a property and replays that call when invoked
 * with a Composer and a flag value. The activity, game source, two texts, shortcut, five booleans
 * and four callbacks are fixed at construction, and the three integer fields are carried along
 * unchanged.
 */
package com.caltania.cmod.feature.sync.ui

import android.app.Activity
import androidx.compose.runtime.Composer
import com.caltania.cmod.feature.sync.google.GameSaveBackupManager
import com.caltania.cmod.runtime.container.Shortcut

/** Recomposition lambda that re-invokes the content with its captured arguments. */
class CloudSavesUiLambda11(
    val activity: Activity,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val gameSource: GameSaveBackupManager.GameSource,
    val firstText: String,
    val secondText: String,
    val shortcut: Shortcut,
    val onRequestRuntimeImport: (Any?) -> Unit,
    val onRequestRuntimeScan: (Any?) -> Unit,
    val onInitializeRuntime: () -> Unit,
    val fourthFlag: Boolean,
    val fifthFlag: Boolean,
    val onLoadBackupHistory: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * Forwards all seventeen stored values in constructor order, then appends composer and flags.
     * Reordering a constructor parameter must be mirrored here, or same-typed arguments such as
     * the Booleans would silently swap.
     */
    override fun invoke(
        composer: Composer?,
        flags: Int?
    ): Unit = cloudSavesUiContent11(activity,
        firstFlag,
        secondFlag,
        thirdFlag,
        gameSource,
        firstText,
        secondText,
        shortcut,
        onRequestRuntimeImport,
        onRequestRuntimeScan,
        onInitializeRuntime,
        fourthFlag,
        fifthFlag,
        onLoadBackupHistory,
        changed,
        changed1,
        defaults,
        composer,
        flags)
}
