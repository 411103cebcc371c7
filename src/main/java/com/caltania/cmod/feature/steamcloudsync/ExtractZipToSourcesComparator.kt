/*
 * Orders save sources by zipRoot length, longest first, so a root like "a/b/" sorts before "a/".
 */
package com.caltania.cmod.feature.steamcloudsync

import kotlin.comparisons.compareValues

internal class ExtractZipToSourcesComparator : Comparator<SteamSaveSnapshotManager.SaveSource> {
    override fun compare(a: SteamSaveSnapshotManager.SaveSource, b: SteamSaveSnapshotManager.SaveSource): Int = compareValues(b.zipRoot.length, a.zipRoot.length)
}
