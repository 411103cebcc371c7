/*
 * Adapts a one-argument path callback into a call to
 * UnifiedActivity.`AddCustomGameDialog$selectExecutable`, passing the context and the three
 * captured state holders along with the path.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.MutableState

// Reference to the selectExecutable helper local to AddCustomGameDialog.
internal class AddCustomGameSelectExecutable(
    val context: Context,
    val selectedExePath: MutableState<String?>,
    val gameFolder: MutableState<String?>,
    val gameName: MutableState<String>
) : (String) -> Unit {

    override fun invoke(path: String) {
        // The same state objects are passed on every call, so this instance stays tied to the
        // states it was built with.
        UnifiedActivity.`AddCustomGameDialog$selectExecutable`(context, selectedExePath, gameFolder, gameName, path)
    }
}
