/*
 * Looks up, through the fragment, the installed profile that matches the given content profile;
 * the result can be null.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.runtime.content.ContentProfile

internal class DownloadRemoteContentInstalledProfile(
    private val fragment: ContentsFragment,
    private val profile: ContentProfile,
) {
    operator fun invoke(): ContentProfile? = fragment.findInstalledProfileFor(profile)
}
