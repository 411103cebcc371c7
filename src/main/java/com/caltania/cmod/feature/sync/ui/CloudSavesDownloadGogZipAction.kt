/*
 * Builds a composable action button that downloads a game's GOG saves as a zip. The returned
 * lambda takes a Modifier and draws an ActionWithHelper that is disabled while either isWorking or
 * the shared gogZipBusy state is true. A click launches downloadGogZipAction in the given scope
 * with the launcher, notify callback, busy state and target container. The GOG manage action also
 * reads gogZipBusy to disable itself.
 */
package com.caltania.cmod.feature.sync.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.caltania.cmod.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * isWorking is a plain Boolean fixed when the lambda is built, while gogZipBusy is read again on
 * each recomposition and click.
 */
internal fun cloudSavesDownloadGogZipAction(
    isWorking: Boolean,
    scope: CoroutineScope,
    context: Context,
    gameId: String,
    targetContainerId: Int?,
    gogZipLauncher: ManagedActivityResultLauncher<String, Uri?>,
    gameName: String,
    notify: (String, Int) -> Unit,
    gogZipBusy: MutableState<Boolean>,
): @Composable (Modifier) -> Unit = { modifier ->
    ActionWithHelper(
        icon = Icons.Outlined.Download,
        label = stringResource(R.string.cloud_saves_gog_zip_label),
        help = stringResource(R.string.cloud_saves_gog_zip_helper),
        tint = CloudSuccess,
        modifier = modifier,
        enabled = !isWorking && !gogZipBusy.value,
        onClick = {
            if (!isWorking && !gogZipBusy.value) {
                // This check repeats the enabled rule at click time, so a click is ignored if
                // gogZipBusy has turned true since the button was last drawn.
                scope.launch { downloadGogZipAction(gogZipLauncher, gameName, notify, context, gogZipBusy, gameId, targetContainerId) }
            }
        },
    )
}
