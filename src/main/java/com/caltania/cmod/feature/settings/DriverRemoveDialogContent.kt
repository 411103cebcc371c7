/*
 * Shows a red-accented confirmation popup for removing one installed driver, built on the shared
 * PopupDialog with the three strings resolved up front. Confirming calls onRemoveDriver with the
 * shown driver and then sets driverPendingRemoval to null. Dismissing only sets it to null, so the
 * caller's MutableState is how either outcome is reported back.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.dialog.PopupDialog
import com.caltania.cmod.feature.stores.steam.DangerRed

@Composable
fun DriverRemoveDialogContent(
    onRemoveDriver: (InstalledDriverItem) -> Unit,
    driver: InstalledDriverItem,
    driverPendingRemoval: MutableState<InstalledDriverItem?>,
) {
    val title = stringResource(R.string.settings_drivers_remove_title)
    val message = stringResource(R.string.settings_drivers_confirm_remove)
    val confirmLabel = stringResource(R.string.common_ui_remove)
    PopupDialog(
        title = title,
        message = message,
        modifier = Modifier.widthIn(min = 280.dp, max = 360.dp),
        icon = Icons.Outlined.Delete,
        confirmLabel = confirmLabel,
        onConfirm =
            remember(onRemoveDriver, driver) {
                {
                    // The enclosing remember is keyed on onRemoveDriver and driver, so showing a
                    // different driver rebuilds this lambda instead of reusing one that captured
                    // the earlier item.
                    onRemoveDriver(driver)
                    // The pending state is cleared only after the removal callback has returned.
                    driverPendingRemoval.value = null
                }
            },
        onDismiss =
            remember {
                {
                    // This remember has no keys, so the lambda keeps the driverPendingRemoval
                    // instance seen on first composition.
                    driverPendingRemoval.value = null
                }
            },
        confirmContentColor = DangerRed,
    )
}
