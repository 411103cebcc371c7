/*
 * Removes a content profile by delegating to the fragment's manager.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.runtime.content.ContentProfile

suspend fun ContentsFragment.removeContentProfile(profile: ContentProfile) {
    manager.removeContent(profile)
}
