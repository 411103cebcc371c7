/*
 * Builds a composable action button that opens the GOG cloud saves page with an ACTION_VIEW intent
 * started from the given activity. It shares the gogZipBusy state with the download action and is
 * disabled while that state is true. If starting the activity throws, runCatching catches the
 * error and gogManageNoBrowser is passed to notify with a short toast duration.
 */
package com.caltania.cmod.feature.sync.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.caltania.cmod.R

/**
 * The URL is fixed, so this action does not depend on which game is shown.
 */
internal fun cloudSavesManageGogAction(
    activity: Activity,
    notify: (String, Int) -> Unit,
    gogManageNoBrowser: String,
    gogZipBusy: MutableState<Boolean>,
): @Composable (Modifier) -> Unit = { modifier ->
    ActionWithHelper(
        icon = Icons.AutoMirrored.Outlined.OpenInNew,
        label = stringResource(R.string.cloud_saves_gog_manage_label),
        help = stringResource(R.string.cloud_saves_gog_manage_helper),
        tint = CloudWarning,
        modifier = modifier,
        enabled = !gogZipBusy.value,
        onClick = {
            val url = "https://www.gog.com/account/cloud-saves/page/1"
            // Tell the user when no app can open the page
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                .onFailure { notify(gogManageNoBrowser, Toast.LENGTH_SHORT) }
        },
    )
}
