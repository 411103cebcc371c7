package com.caltania.cmod.feature.settings

import com.caltania.cmod.runtime.content.ContentProfile

import kotlin.comparisons.compareValues

/**
 * Comparator that chains a tiebreaker comparison behind [previous].
 * If [previous] returns 0, the higher verCode comes first. Otherwise, the
 * result of [previous] stands.
 */
internal class VerCodeDescendingComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) {
            return cmp
        }
        // b and a are swapped: verCodes 3 and 5 sort as 5, 3. A non-ContentProfile element throws
        // ClassCastException here.
        return compareValues(
            (b as ContentProfile).verCode, (a as ContentProfile).verCode
        )
    }
}
