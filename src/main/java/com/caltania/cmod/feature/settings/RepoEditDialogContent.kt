/*
 * Draws the add-or-edit form for a driver repository as a Material 3 AlertDialog with a name field
 * and a URL field. The text lives in the caller's name and url MutableStates, which each keystroke
 * updates directly, so the caller both seeds and reads them. existing is read only to choose the
 * title, not to fill the fields. Save is enabled only when both fields hold non-blank text and
 * passes both values trimmed to onConfirm. Cancel, back and tapping outside all go to onDismiss,
 * and the dialog never closes itself.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R

/**
 * Neither callback changes name or url, so resetting them between uses is left to the caller.
 */
@Composable
fun RepoEditDialogContent(
    existing: DriverRepo?,
    name: MutableState<String>,
    url: MutableState<String>,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    // The box fills the screen minus the safe drawing insets and 16dp side padding, so its
    // maxWidth is the width the dialog can really use.
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Narrow screens pass their width through, and anything from 480dp up is capped at 440dp;
        // for example a maxWidth of 400dp gives 400dp, while 600dp gives 440dp.
        val targetMaxWidth = if (this.maxWidth < 480.dp) this.maxWidth else 440.dp
        // widthIn only sets an upper bound, so the dialog can still be narrower than
        // targetMaxWidth when its content allows.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = onDismiss,
            modifier = Modifier.widthIn(max = targetMaxWidth),
            title = {
                Text(
                    text =
                        stringResource(
                            if (existing == null) {
                                // A null existing means a new repository is being added.
                                R.string.settings_drivers_popup_add_repo_title
                            } else {
                                // A non-null existing selects the edit title, but the fields still
                                // show whatever name and url currently hold.
                                R.string.settings_drivers_edit_repo
                            },
                        ),
                    color = com.caltania.cmod.shared.ui.dialog.DialogPalette.Title,
                    fontWeight = FontWeight.SemiBold,
                )
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The name is kept to one line, and edits are stored untrimmed until Save
                    // trims them.
                    androidx.compose.material3.OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = { Text(stringResource(R.string.settings_drivers_repo_name_hint)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors =
                            androidx.compose.material3.TextFieldDefaults.colors(
                                focusedContainerColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.PanelBg,
                                unfocusedContainerColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.PanelBg,
                                focusedTextColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.BodyStrong,
                                unfocusedTextColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.BodyStrong,
                                cursorColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.ActionSecondaryBg,
                                focusedIndicatorColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.ActionSecondaryBg,
                                unfocusedIndicatorColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.Divider,
                            ),
                    )
                    // The URL may wrap to at most three lines so a long address stays readable,
                    // and it uses the same palette colors as the name field.
                    androidx.compose.material3.OutlinedTextField(
                        value = url.value,
                        onValueChange = { url.value = it },
                        label = { Text(stringResource(R.string.settings_drivers_repo_url_hint)) },
                        singleLine = false,
                        maxLines = 3,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors =
                            androidx.compose.material3.TextFieldDefaults.colors(
                                focusedContainerColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.PanelBg,
                                unfocusedContainerColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.PanelBg,
                                focusedTextColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.BodyStrong,
                                unfocusedTextColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.BodyStrong,
                                cursorColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.ActionSecondaryBg,
                                focusedIndicatorColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.ActionSecondaryBg,
                                unfocusedIndicatorColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.Divider,
                            ),
                    )
                }
            },
            dismissButton = {
                androidx.compose.material3.OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.width(112.dp),
                    shape = RoundedCornerShape(14.dp),
                    border =
                        androidx.compose.foundation.BorderStroke(
                            1.dp,
                            com.caltania.cmod.shared.ui.dialog.DialogPalette.Divider,
                        ),
                    colors =
                        androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
                            contentColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.BodySecondary,
                        ),
                ) {
                    // Cancel calls the same onDismiss passed as onDismissRequest, so the caller
                    // handles an outside tap and this button the same way.
                    Text(stringResource(R.string.common_ui_cancel))
                }
            },
            confirmButton = {
                val canSave = name.value.isNotBlank() && url.value.isNotBlank()
                androidx.compose.material3.Button(
                    onClick = {
                        onConfirm(name.value.trim(), url.value.trim())
                    },
                    enabled = canSave,
                    modifier = Modifier.width(112.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors =
                        androidx.compose.material3.ButtonDefaults.buttonColors(
                            containerColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.ActionPrimaryBg,
                            contentColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.ActionPrimaryFg,
                        ),
                ) {
                    // canSave is recomputed on every recomposition of this slot, so typing into
                    // either field immediately enables or disables the button. Whitespace-only
                    // input counts as blank, and because onConfirm receives trimmed values,
                    // leading or trailing spaces never reach the caller.
                    Text(stringResource(R.string.common_ui_save))
                }
            },
            containerColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.Panel,
            textContentColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.BodyMuted,
            titleContentColor = com.caltania.cmod.shared.ui.dialog.DialogPalette.Title,
            tonalElevation = 0.dp,
        )
    }
}
