package com.caltania.cmod.feature.settings

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog

import com.caltania.cmod.R

/**
 * The container settings dialog, as far as importing saves into the container uses it: the
 * archive paths its user chose to leave out of the import.
 */
class ContainerSettingsComposeDialog(
    context: Context,
    private val excludedPaths: Set<String> = emptySet(),
) : AppCompatDialog(context) {
    /** True when [path] is an excluded path or lies inside one. */
    fun isPathExcluded(path: String): Boolean = excludedPaths.any { excluded ->
        val folder = excluded.trimEnd('/')
        path == folder || path.startsWith("$folder/")
    }
}

/** A shown, uncancellable progress dialog over [dialog] while saves are imported. */
internal fun createLoadingDialog(dialog: ContainerSettingsComposeDialog): AppCompatDialog {
    val context = dialog.context
    val loading = AppCompatDialog(context)
    loading.setTitle(R.string.saves_import_export_title)
    loading.setCancelable(false)
    loading.setContentView(
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(context))
            addView(TextView(context).apply { setText(R.string.common_ui_loading) })
        },
    )
    loading.show()
    return loading
}

/** Closes the progress dialog and tells that the saves were imported. */
internal fun showImportComplete(progressDialog: AppCompatDialog, dialog: ContainerSettingsComposeDialog) {
    progressDialog.dismiss()
    Toast.makeText(dialog.context, R.string.saves_import_export_imported, Toast.LENGTH_SHORT).show()
}

/** Closes the progress dialog and tells why the import failed. */
internal fun showImportError(progressDialog: AppCompatDialog, dialog: ContainerSettingsComposeDialog, e: Exception) {
    progressDialog.dismiss()
    Toast.makeText(
        dialog.context,
        dialog.context.getString(R.string.saves_import_export_imported_failed, e.message),
        Toast.LENGTH_LONG,
    ).show()
}
