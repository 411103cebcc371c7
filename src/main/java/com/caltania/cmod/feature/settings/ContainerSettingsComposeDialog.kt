/*
 * A dialog class with two uses. Its primary constructor keeps a set of archive paths that the save
 * import must skip, and isPathExcluded checks a path against that set. The secondary constructor
 * turns the same dialog into a Compose card that renames a container. The top-level helpers run
 * the import's progress UI: createLoadingDialog shows a blocking dialog and returns it, and either
 * showImportComplete or showImportError must later get that dialog to dismiss it and show a toast.
 */
package com.caltania.cmod.feature.settings

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog

import android.view.Window
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.shared.theme.WinNativeTheme
import com.caltania.cmod.shared.theme.winNativeSurface
import com.caltania.cmod.shared.theme.winNativeTextPrimary
import com.caltania.cmod.shared.ui.dialog.WinNativeDialogButton

/**
 * The container settings dialog, as far as importing saves into the container uses it: the
 * archive paths its user chose to leave out of the import.
 */
class ContainerSettingsComposeDialog(
    context: Context,
    private val excludedPaths: Set<String> = emptySet(),
) : AppCompatDialog(context) {
    /** The settings of [container]: Save stores its name and runs [onSaved]. */
    constructor(context: Context, container: Container, onSaved: () -> Unit) : this(context) {
        // The title feature has to be requested before the content view is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(
            ComposeView(context).apply {
                setContent {
                    WinNativeTheme {
                        // The field starts from the container's current name and keeps the edits
                        // across recomposition.
                        val name = remember { mutableStateOf(container.name) }
                        PopupDialogCard(container, name, onSaved)
                    }
                }
            },
        )
    }

    @Composable
    private fun PopupDialogCard(container: Container, name: MutableState<String>, onSaved: () -> Unit) {
        Column(
            modifier = Modifier.background(winNativeSurface).padding(20.dp).widthIn(min = 280.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.containers_list_edit), color = winNativeTextPrimary, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { Text(stringResource(R.string.common_ui_name)) },
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                WinNativeDialogButton(stringResource(R.string.common_ui_cancel), onClick = { dismiss() })
                // A blank or whitespace-only name does nothing and leaves the dialog open.
                // Otherwise the trimmed name is saved, the dialog closes, and onSaved runs last.
                WinNativeDialogButton(stringResource(R.string.common_ui_save), onClick = {
                    if (name.value.isNotBlank()) {
                        container.name = name.value.trim()
                        container.saveData()
                        dismiss()
                        onSaved()
                    }
                })
            }
        }
    }

    /** True when [path] is an excluded path or lies inside one. */
    fun isPathExcluded(path: String): Boolean = excludedPaths.any { excluded ->
        val folder = excluded.trimEnd('/')
        // Trailing slashes are trimmed first, so the entry "saves/" matches "saves" and "saves/a"
        // but not "savesOld".
        path == folder || path.startsWith("$folder/")
    }
}

/** A shown, uncancellable progress dialog over [dialog] while saves are imported. */
internal fun createLoadingDialog(dialog: ContainerSettingsComposeDialog): AppCompatDialog {
    // The progress dialog uses the settings dialog's context.
    val context = dialog.context
    val loading = AppCompatDialog(context)
    loading.setTitle(R.string.saves_import_export_title)
    // Back and outside taps cannot close it; only the result helpers dismiss it.
    loading.setCancelable(false)
    loading.setContentView(
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // These padding values are raw pixels, not dp.
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(context))
            addView(TextView(context).apply { setText(R.string.common_ui_loading) })
        },
    )
    // The dialog is already showing when it is returned to the caller.
    loading.show()
    return loading
}

/** Closes the progress dialog and tells that the saves were imported. */
internal fun showImportComplete(progressDialog: AppCompatDialog, dialog: ContainerSettingsComposeDialog) {
    progressDialog.dismiss()
    // A short toast for success; the failure toast is long and carries the exception message.
    Toast.makeText(dialog.context, R.string.saves_import_export_imported, Toast.LENGTH_SHORT).show()
}

/** Closes the progress dialog and tells why the import failed. */
internal fun showImportError(progressDialog: AppCompatDialog, dialog: ContainerSettingsComposeDialog, e: Exception) {
    progressDialog.dismiss()
    // The exception message is put into the failed-import string resource.
    Toast.makeText(
        dialog.context,
        dialog.context.getString(R.string.saves_import_export_imported_failed, e.message),
        Toast.LENGTH_LONG,
    ).show()
}
