/*
 * Shows a toast announcing a download retry with its attempt count.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.shared.ui.toast.WinToast

internal class DownloadRetryToast(
    private val attempt: Int,
    private val maxRetries: Int,
) {
    suspend fun show() {
        // With no running SteamService there is no context, so nothing is shown.
        val ctx = SteamService.instance?.applicationContext ?: return
        WinToast.show(ctx, "Retrying download (attempt $attempt/$maxRetries)", 0)
    }
}
