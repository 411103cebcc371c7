/*
 * Downloads the remote content into the output file. Each progress report becomes a progress
 * update on the fragment, labelled with the downloading title and the profile's version name.
 */
package com.caltania.cmod.feature.settings

import com.caltania.cmod.R
import com.caltania.cmod.runtime.content.ContentProfile
import com.caltania.cmod.runtime.content.Downloader

import java.io.File

internal class DownloadRemoteContentSuccess(
    private val remoteUrl: String,
    private val output: File,
    private val fragment: ContentsFragment,
    private val profile: ContentProfile,
) {
    /**
     * Returns the downloader's Boolean result. The lambda runs once for every progress report the
     * download makes.
     */
    operator fun invoke(): Boolean =
        Downloader.downloadFileWinNativeFirst(remoteUrl, output) { downloadedBytes, totalBytes ->
            // Unknown total size: show an indeterminate progress bar
            if (totalBytes <= 0L) {
                fragment.updateDownloadProgress(
                    fragment.getString(R.string.settings_content_downloading_title),
                    profile.verName,
                    null,
                    true,
                )
                return@downloadFileWinNativeFirst
            }
            // The ratio is clamped to 0..1. For example, 300 of 1200 bytes gives 0.25, and a count
            // above the total gives 1.
            val currentProgress = (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
            fragment.updateDownloadProgress(
                fragment.getString(R.string.settings_content_downloading_title),
                profile.verName,
                currentProgress,
            )
        }
}
