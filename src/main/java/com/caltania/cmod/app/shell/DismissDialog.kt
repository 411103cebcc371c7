/*
 * Runs the given dismiss callback on the main dispatcher from suspending code.
 */
package com.caltania.cmod.app.shell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun dismissDialog(onDismissRequest: () -> Unit) {
    withContext(Dispatchers.Main) {
        onDismissRequest()
    }
}
