/*
 * Passes b before a to compareValues, so a zipRoot of length 12 sorts before one of length 5.
 */
package com.caltania.cmod.feature.sync.google

import kotlin.comparisons.compareValues

/** Longest `zipRoot` first. */
class SaveBackupZipRootComparator : Comparator<GameSaveBackupManager.SaveBackupSource> {
    override fun compare(
        a: GameSaveBackupManager.SaveBackupSource,
        b: GameSaveBackupManager.SaveBackupSource,
    ): Int = compareValues(b.zipRoot.length, a.zipRoot.length)
}
