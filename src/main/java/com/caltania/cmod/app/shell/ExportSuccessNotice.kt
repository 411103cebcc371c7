/*
 * Shows the exported-saves toast, then invokes the dismiss callback. The export action calls this
 * on the main thread.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.R
import com.caltania.cmod.shared.ui.toast.WinToast

internal fun showExportSuccessNotice(context: Context, onDismissRequest: () -> Unit) {
        WinToast.show(context, R.string.saves_import_export_exported, 0)
        onDismissRequest()
}
