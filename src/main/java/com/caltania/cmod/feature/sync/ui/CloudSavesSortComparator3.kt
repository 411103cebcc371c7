/*
 * Compares backup history entries so that larger timestamps, meaning newer backups, come before
 * older ones.
 */
package com.caltania.cmod.feature.sync.ui

import com.caltania.cmod.feature.sync.google.GameSaveBackupManager

/** Orders backup history entries newest first. */
class CloudSavesSortComparator3 : Comparator<GameSaveBackupManager.BackupHistoryEntry> {
    override fun compare(
        a: GameSaveBackupManager.BackupHistoryEntry,
        b: GameSaveBackupManager.BackupHistoryEntry
    ): Int {
        // With reversed operands, a=10 and b=20 compare as positive, placing the 20 entry first;
        // ties return zero and keep relative position.
        return compareValues(b.timestampMs, a.timestampMs)
    }
}
