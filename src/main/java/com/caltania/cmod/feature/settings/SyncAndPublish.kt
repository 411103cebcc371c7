package com.caltania.cmod.feature.settings

/**
 * Synchronizes the known contents through the fragment's [ContentsFragment.manager].
 */
internal fun ContentsFragment.syncContentsInBackground() {
    // This function switches no dispatcher; syncContents is called on the caller's thread.
    manager.syncContents()
}
