/*
 * Orders backup history entries from highest to lowest timestamp, putting the latest backup at the
 * top.
 */
package com.caltania.cmod.feature.sync.ui

import com.caltania.cmod.feature.sync.google.GameSaveBackupManager

/** Orders backup history entries newest first. */
class CloudSavesSortComparator4 : Comparator<GameSaveBackupManager.BackupHistoryEntry> {
    override fun compare(
        a: GameSaveBackupManager.BackupHistoryEntry,
        b: GameSaveBackupManager.BackupHistoryEntry
    ): Int {
        // Comparing b to a inverts the natural order: a=7, b=9 yields positive, so the 9 entry
        // sorts ahead; ties compare equal.
        return compareValues(b.timestampMs, a.timestampMs)
    }
}
