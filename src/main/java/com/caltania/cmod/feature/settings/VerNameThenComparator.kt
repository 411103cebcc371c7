/*
 * Chains behind previous and, only on a tie, orders profiles by verName ascending without regard
 * to case.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.runtime.content.ContentProfile

import java.util.Locale

import kotlin.comparisons.compareValues

internal class VerNameThenComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = previous.compare(a, b)
        if (cmp != 0) {
            return cmp
        }
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        return compareValues(
            (a as ContentProfile).verName.lowercase(Locale.ROOT),
            (b as ContentProfile).verName.lowercase(Locale.ROOT)
        )
    }
}
