/*
 * Copies the startup library layout mode, store visibility map and content filter map onto the
 * activity, then marks its startup bootstrap ready.
 */
package com.caltania.cmod.app.shell

private suspend fun applyStartupState(
    activity: UnifiedActivity,
    layoutMode: LibraryLayoutMode,
    storeVisible: Map<String, Boolean>,
    contentFilters: Map<String, Boolean>,
) {
    activity.setStartupLibraryLayoutMode(layoutMode)
    activity.currentLibraryLayoutMode = layoutMode
    activity.startupStoreVisible = storeVisible
    activity.startupContentFilters = contentFilters
    activity.setStartupBootstrapReady(true)
}
