/*
 * Calls FrontendExporter.exportAll with the given context and returns its Int result unchanged.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.shortcuts.FrontendExporter

suspend fun UnifiedActivity.exportAllCount(context: Context): Int = FrontendExporter.exportAll(context)
