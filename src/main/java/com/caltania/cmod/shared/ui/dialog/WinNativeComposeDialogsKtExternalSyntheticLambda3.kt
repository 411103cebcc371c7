package com.caltania.cmod.shared.ui.dialog

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

// Holds the captured arguments and forwards them, with the composer and flags, to the restart function.
class WinNativeComposeDialogsKtExternalSyntheticLambda3(
    val onClick: Function0<Any?>,
    val text: String,
    val iconRes: Int?,
    val icon: ImageVector,
    val iconSize: Float,
    val contentPadding: PaddingValues,
    val content: Function2<Any?, Any?, Any?>,
    val changed: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * The first argument must be a Composer, or the cast throws ClassCastException; the second may
     * be null.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Arguments are passed by position, so this order must match restartDialogButton's
        // parameter list.
        return restartDialogButton(onClick, text, iconRes, icon, iconSize, contentPadding, content, changed, defaults, obj as Composer, obj2 as Int?)
    }
}
