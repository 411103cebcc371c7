/*
 * Orders files by bare name in ascending order, ignoring their parent directories.
 */
package com.caltania.cmod.feature.steamcloudsync

import java.io.File
import kotlin.comparisons.compareValues

internal class HashDirComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
