/*
 * Checks off the main thread whether GOG cloud history has any save groups for the game. If it
 * does, it opens the zip launcher with a suggested file name; if not, it shows a short empty-saves
 * toast.
 */
package com.caltania.cmod.feature.sync.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.gog.service.GOGCloudHistoryProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadGogZipAction(
    gogZipLauncher: ManagedActivityResultLauncher<String, Uri?>,
    gameName: String,
    notify: (String, Int) -> Unit,
    context: Context,
    gogZipBusy: MutableState<Boolean>,
    gameId: String,
    targetContainerId: Int?,
) {
    // The busy flag covers only the listing step. It is cleared before the launcher opens, so this
    // flag does not track the picker.
    gogZipBusy.value = true
    val hasCloudFiles = withContext(Dispatchers.IO) {
        GOGCloudHistoryProvider.listCloudSaveGroups(context, gameId, targetContainerId).isNotEmpty()
    }
    gogZipBusy.value = false
    if (hasCloudFiles) {
        // For example, if safeZipFileName returns Foo, the suggested name is
        // Foo_GOG_Cloud_Saves.zip.
        gogZipLauncher.launch("${safeZipFileName(gameName)}_GOG_Cloud_Saves.zip")
    } else {
        notify(context.getString(R.string.cloud_saves_gog_zip_empty), Toast.LENGTH_SHORT)
    }
}
