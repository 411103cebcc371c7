/*
 * Ranks backup history entries by their millisecond timestamp, latest first.
 */
package com.caltania.cmod.feature.sync.ui

import com.caltania.cmod.feature.sync.google.GameSaveBackupManager

/** Orders backup history entries newest first. */
class BackupHistoryNewestFirstComparator : Comparator<GameSaveBackupManager.BackupHistoryEntry> {
    override fun compare(
        a: GameSaveBackupManager.BackupHistoryEntry,
        b: GameSaveBackupManager.BackupHistoryEntry
    ): Int {
        // Swapping the arguments reverses the order: a=100, b=200 gives a positive result, so the
        // 200 entry comes first, and equal timestamps give zero.
        return compareValues(b.timestampMs, a.timestampMs)
    }
}
