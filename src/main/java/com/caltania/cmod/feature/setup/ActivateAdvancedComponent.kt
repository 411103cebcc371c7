/*
 * Turns a change in the activate counter into an install request while the advanced-components
 * list region is focused, enqueuing all recommended components or one selected profile.
 */
package com.caltania.cmod.feature.setup

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal const val PAGE_ADVANCED_COMPONENTS_REGION_LIST = 1

internal fun activateAdvancedComponent(
    lastActivate: MutableState<Int>,
    isRecommendedTab: Boolean,
    allRecommendedInstalled: Boolean,
    activity: SetupWizardActivity,
    tabProfiles: List<SetupWizardActivity.RemotePackageSpec>,
    installAllSlots: Int,
    activate: MutableIntState,
    region: MutableIntState,
    navIdx: MutableIntState,
) {
    // Acts only when activate differs from lastActivate, which records it so the same value never
    // fires twice.
    if (activate.intValue == lastActivate.value) return
    lastActivate.value = activate.intValue
    if (region.intValue != PAGE_ADVANCED_COMPONENTS_REGION_LIST) return
    // On the recommended tab, the first entry installs all recommended components.
    if (isRecommendedTab && navIdx.intValue == 0) {
        if (!allRecommendedInstalled) activity.enqueueAllRecommended()
    } else {
        // Profiles follow installAllSlots entries; with one slot, navIdx 3 picks profile 2, and
        // out-of-range gives null.
        val spec = tabProfiles.getOrNull(
            navIdx.intValue - installAllSlots,
        )
        if (spec != null && spec.verName !in activity.advancedInstalledSet) {
            activity.enqueueAdvancedComponent(spec)
        }
    }
}
