/*
 * Puts official profiles first by comparing the isOfficial flags with b before a, so true sorts
 * ahead of false.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.runtime.content.ContentProfile

import kotlin.comparisons.compareValues

internal class OfficialDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as ContentProfile).isOfficial, (a as ContentProfile).isOfficial
    )
}
