/*
 * Orders pairs by the string length of their second value, longest first: "abcd" before "ab".
 */
package com.caltania.cmod.feature.steamcloudsync

import kotlin.comparisons.compareValues

private class CaptureCloudSnapshotLockedComparator : Comparator<Pair<*, Any>> {
    override fun compare(a: Pair<*, Any>, b: Pair<*, Any>): Int = compareValues(
        b.second.toString().length,
        a.second.toString().length
    )
}
