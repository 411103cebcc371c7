/*
 * Loads container shortcuts on Dispatchers.IO and, once loading finishes, assigns the result to
 * immersiveShortcuts back on the coroutine's original dispatcher.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caltania.cmod.runtime.container.Shortcut
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshImmersiveShortcuts(
    context: Context,
    immersiveShortcuts: MutableState<List<Shortcut>?>,
) {
    val shortcuts =
        withContext(Dispatchers.IO) {
            loadContainerShortcuts(context)
        }
    immersiveShortcuts.value = shortcuts
}
