/*
 * Captures the page list, friend selection, context, coroutine scope, search text value and five
 * callbacks that UnifiedActivity.lambda159 needs, so that call can be made later through a generic
 * two-argument function. Each invoke passes every captured value in the order they are declared,
 * then the Composer and Int it receives, and returns lambda159's result.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.input.TextFieldValue
import com.caltania.cmod.feature.stores.steam.data.SteamFriend
import kotlinx.coroutines.CoroutineScope

class UnifiedActivityLambda159(
    val activity: UnifiedActivity,
    val pages: List<*>,
    val changed: Int,
    val onSelectPage: Function1<*, *>,
    val selectedFriend: SteamFriend?,
    val context: Context,
    val scope: CoroutineScope,
    val visible: Boolean,
    val compactSearchInput: Boolean,
    val alignSaveWithSidebar: Boolean,
    val value: TextFieldValue,
    val onValueChange: Function1<*, *>,
    val onConfirm: Function0<*>,
    val onDismiss: Function0<*>,
    val onSave: Function0<*>,
    val changed1: Int,
    val changed2: Int,
    val default: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        // value is fixed when this object is built, so repeated invokes all pass that same
        // TextFieldValue; passing newer text needs a new instance.
        return UnifiedActivity.lambda159(activity, pages, changed, onSelectPage, selectedFriend, context, scope, visible, compactSearchInput, alignSaveWithSidebar, value, onValueChange, onConfirm, onDismiss, onSave, changed1, changed2, default, p0 as Composer, p1 as Int)
    }
}
