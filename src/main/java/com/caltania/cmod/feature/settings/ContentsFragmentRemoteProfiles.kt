/*
 * Hands a downloaded contents JSON to the fragment's manager, and fetches that JSON through
 * Downloader.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.runtime.content.Downloader

suspend fun ContentsFragment.applyRemoteProfiles(json: String) {
    manager.setRemoteProfiles(json)
}

/** Downloads the contents JSON from [contentsUrl]. */
internal suspend fun downloadRemoteJson(contentsUrl: String): String = Downloader.downloadString(contentsUrl)
