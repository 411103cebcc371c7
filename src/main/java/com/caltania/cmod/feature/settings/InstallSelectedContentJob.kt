/*
 * Imports content from a URI through the contents manager, which reports to the given callback and
 * extraction progress. If the call throws, an "unable to import" toast is shown on the main
 * thread. The finally block stops the keep-alive download tag whether the call succeeds or fails.
 */
package com.caltania.cmod.feature.settings

import android.content.Context
import android.net.Uri
import android.os.Looper

import com.caltania.cmod.runtime.system.SessionKeepAliveService

internal class InstallSelectedContentJob(
    private val appCtx: Context,
    private val installKeepAliveTag: String,
    private val fragment: ContentsFragment,
    private val uri: Uri,
    private val callback: InstallSelectedContentCallback,
    private val extractionProgress: ContentsFragmentExtractionProgress,
) {
    operator fun invoke() {
        try {
            runCatching {
                fragment.manager.extraContentFile(uri, callback, extractionProgress)
            }.onFailure {
                // This return leaves invoke, because onFailure is inline. The finally block still
                // runs.
                val activity = fragment.activity ?: return
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    ShowUnableToImportToast(fragment).run()
                } else {
                    activity.runOnUiThread(ShowUnableToImportToast(fragment))
                }
            }
        } finally {
            SessionKeepAliveService.stopDownload(appCtx, installKeepAliveTag)
        }
    }
}
