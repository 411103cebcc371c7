/*
 * Orders snapshot metadata newest first by timestampMs, so an entry at 2000 precedes one at 1000.
 */
package com.caltania.cmod.feature.steamcloudsync

import kotlin.comparisons.compareValues

internal class ListEntriesInternalComparator : Comparator<SteamSaveSnapshotManager.SnapshotMeta> {
    override fun compare(a: SteamSaveSnapshotManager.SnapshotMeta, b: SteamSaveSnapshotManager.SnapshotMeta): Int = compareValues(b.timestampMs, a.timestampMs)
}
