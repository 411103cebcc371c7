/*
 * Orders profiles by verCode from highest to lowest, so 12 comes before 7.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.runtime.content.ContentProfile

private class ProfileVerCodeDescendingComparator : Comparator<ContentProfile> {
    override fun compare(a: ContentProfile, b: ContentProfile): Int = compareValues(b.verCode, a.verCode)
}
