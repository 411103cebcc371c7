package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.dialog.PopupDialog

/** The exit confirmation the controller's B button asks for when nothing else is open on the hub. */
@Composable
internal fun UnifiedActivity.HubExitDialog(show: MutableState<Boolean>) {
    PopupDialog(
        title = stringResource(R.string.common_ui_exit_app),
        message = stringResource(R.string.common_ui_exit_app_confirm),
        confirmLabel = stringResource(R.string.common_ui_exit),
        confirmContentColor = DangerRed,
        onConfirm = { finishAffinity() },
        onDismiss = { show.value = false },
    )
}
