/*
 * Runs the export on the IO dispatcher, then shows a toast with the exported count and target
 * folder, or a separate message when nothing was exported.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.R
import com.caltania.cmod.feature.shortcuts.FrontendExporter
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UnifiedActivity.exportAllToast(context: Context) {
    val exported = withContext(Dispatchers.IO) { exportAllCount(context) }
    // This runs back on the caller's dispatcher, and a null directory leaves an empty path in the
    // message.
    val dir = FrontendExporter.resolveExportDir(context)
    val msg =
        if (exported > 0) {
            context.getString(R.string.shortcuts_export_all_done, exported, dir?.path.orEmpty())
        } else {
            context.getString(R.string.shortcuts_export_all_none)
        }
    WinToast.show(context, msg)
}
