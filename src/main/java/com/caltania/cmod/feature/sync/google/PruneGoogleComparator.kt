/*
 * Orders snapshot summaries by lastModifiedTimestamp, newest first.
 */
package com.caltania.cmod.feature.sync.google

import com.caltania.cmod.feature.sync.google.GameSaveBackupManager.SnapshotMetaSummary

internal class PruneGoogleComparator :
    Comparator<SnapshotMetaSummary> {
    /**
     * The arguments are swapped: for a=100 and b=200, compareValues(200, 100) is positive, so b
     * sorts first.
     */
    override fun compare(a: SnapshotMetaSummary, b: SnapshotMetaSummary): Int =
        compareValues(b.lastModifiedTimestamp, a.lastModifiedTimestamp)
}
