/*
 * Wraps a base ordering and breaks its ties by verName, ignoring case, in descending order.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.runtime.content.ContentProfile

private class ThenByVerNameDescendingComparator(
    private val baseComparator: Comparator<ContentProfile>,
) : Comparator<ContentProfile> {
    override fun compare(a: ContentProfile, b: ContentProfile): Int {
        val compare = baseComparator.compare(a, b)
        // Passing b first reverses the order, so "beta" comes before "alpha" when the base
        // ordering returns 0.
        return if (compare == 0) compareValues(b.verName.lowercase(), a.verName.lowercase()) else compare
    }
}
