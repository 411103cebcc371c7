/*
 * Sorts backup history entries in descending timestamp order, so the most recent backup leads.
 */
package com.caltania.cmod.feature.sync.ui

import com.caltania.cmod.feature.sync.google.GameSaveBackupManager

/** Orders backup history entries newest first. */
class CloudSavesSortComparator2 : Comparator<GameSaveBackupManager.BackupHistoryEntry> {
    override fun compare(
        a: GameSaveBackupManager.BackupHistoryEntry,
        b: GameSaveBackupManager.BackupHistoryEntry
    ): Int {
        // Passing b before a flips ascending to descending; with a=500, b=300 the result is
        // negative and the 500 entry precedes.
        return compareValues(b.timestampMs, a.timestampMs)
    }
}
