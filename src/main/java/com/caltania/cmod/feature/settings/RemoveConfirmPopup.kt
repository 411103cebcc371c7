/*
 * Asks for confirmation before removing one ComponentItem, using a red popup dialog with a delete
 * icon. Confirming and dismissing both reset the shared pending-removal state.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.dialog.PopupDialog
import com.caltania.cmod.feature.stores.steam.DangerRed

/**
 * itemPendingRemoval belongs to the caller, and this popup only ever writes null to it.
 */
internal class RemoveConfirmPopup(private val onRemoveItem: (ComponentItem) -> Unit, private val item: ComponentItem, private val itemPendingRemoval: MutableState<ComponentItem?>){
    @Composable
    operator fun invoke() {
        // Confirm calls onRemoveItem with the captured item first, then clears itemPendingRemoval.
        // Dismiss only clears the state, so nothing is removed.
        PopupDialog(title = stringResource(R.string.settings_content_remove_title), message = stringResource(R.string.settings_content_confirm_remove), modifier = Modifier.widthIn(min = 280.dp, max = 360.dp), confirmIcon = Icons.Outlined.Delete, confirmLabel = stringResource(R.string.common_ui_remove), confirmColor = DangerRed, onConfirm = {
            onRemoveItem(item)
            itemPendingRemoval.value = null
        }, onDismiss = { itemPendingRemoval.value = null })
    }
}
