package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun addCustomGameAndDismiss(
    activity: UnifiedActivity,
    context: Context,
    gameName: MutableState<String>,
    selectedExePath: MutableState<String?>,
    gameFolder: MutableState<String?>,
    onDismiss: () -> Unit,
    isAdding: MutableState<Boolean>,
) {
    // Values are read once before the add, so later edits to the fields do not change what is
    // saved.
    val nameSnapshot = gameName.value.trim()
    // Callers must set both paths first, or !! throws.
    val exePathSnapshot = selectedExePath.value!!
    val folderSnapshot = gameFolder.value!!
    val added = activity.addCustomGame(context, nameSnapshot, exePathSnapshot, folderSnapshot)
    // UI state, toast and dismissal happen on the main thread.
    withContext(Dispatchers.Main) {
        isAdding.value = false
        // Without a container nothing was added: addCustomGame has said so.
        if (added) WinToast.show(context, "$nameSnapshot added!", 0)
        onDismiss()
    }
}
