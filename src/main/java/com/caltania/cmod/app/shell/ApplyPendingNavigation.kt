package com.caltania.cmod.app.shell

/** Consumes pending settings navigation requests or reads the intent extras. */
fun UnifiedActivity.applyPendingNavigation() {
    val request = pendingNavigation
    if (request != null) {
        navigateToSettings(
            request.item,
            request.profileId,
            request.editContainerId,
            request.returnToGameOnBack,
        )
        // Clearing the request makes a later call fall back to the intent extras instead of
        // navigating again.
        pendingNavigation = null
    } else {
        handleSettingsIntent(intent)
    }
}
