/*
 * Passes b before a to compareValues, so timestampMs 2000 sorts before 1000; equal timestamps
 * compare as 0.
 */
package com.caltania.cmod.feature.sync.google

import kotlin.comparisons.compareValues

/** Newest timestampMs first. */
class BackupHistoryEntryTimestampComparator :
    Comparator<GameSaveBackupManager.BackupHistoryEntry> {
    override fun compare(
        a: GameSaveBackupManager.BackupHistoryEntry,
        b: GameSaveBackupManager.BackupHistoryEntry,
    ): Int = compareValues(b.timestampMs, a.timestampMs)
}
