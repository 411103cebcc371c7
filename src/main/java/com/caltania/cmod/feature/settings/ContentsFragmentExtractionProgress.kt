package com.caltania.cmod.feature.settings

import android.content.Context
import android.text.format.Formatter

import com.caltania.cmod.R
import com.caltania.cmod.runtime.content.ContentsManager

/**
 * Reports extraction progress back into the parent ContentsFragment.
 *
 * Byte progress is preferred; it is shown as a formatted size in the body text.
 */
internal class ContentsFragmentExtractionProgress(
    private val fragment: ContentsFragment
) : ContentsManager.OnExtractionProgressListener {
    /**
     * Byte counts are chosen over per-file counts, so onByteProgress supplies the body text.
     */
    override fun prefersByteProgress(): Boolean = true

    override fun onProgress(filesExtracted: Int, currentFileName: String) {
        val title = fragment.getString(R.string.settings_content_extracting_title)
        val detail = fragment.getString(R.string.settings_content_extracting_detail, filesExtracted)
        // Only a running count is given, with no total, so the bar stays indeterminate.
        fragment.updateDownloadProgress(title, detail, indeterminate = true)
    }

    override fun onByteProgress(bytesExtracted: Long) {
        // Once the fragment is detached there is no Context for formatFileSize, so the update is
        // dropped.
        val context: Context = fragment.context ?: return
        val title = fragment.getString(R.string.settings_content_extracting_title)
        val detail = Formatter.formatFileSize(context, bytesExtracted)
        fragment.updateDownloadProgress(title, detail, indeterminate = true)
    }
}
