/*
 * Draws the chat dialog for one friend as a composable that is invoked like a function. It first
 * calls DialogPaneNav with the registry and close callback. It then places a rounded, bordered
 * surface sized to 95% of the available width and height. On each composition it builds a
 * SteamChatScreenContent from the same values and invokes it, passing all the chat state through
 * unchanged. The class keeps no state of its own: messages, input text and the loading, uploading
 * and sending flags are owned by the caller.
 */
package com.caltania.cmod.feature.stores.steam.friends

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.caltania.cmod.feature.stores.steam.WsBg
import com.caltania.cmod.feature.stores.steam.CardBorder
import com.caltania.cmod.feature.stores.steam.data.SteamChatMessage
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.shared.ui.nav.DialogPaneNav
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry
import kotlinx.coroutines.CoroutineScope

internal class SteamChatSurfaceLambda(private val registry: PaneNavRegistry, private val onClose: () -> Unit, private val friend: SteamFriendEntry, private val messages: SnapshotStateList<SteamChatMessage>, private val listState: LazyListState, private val loading: MutableState<Boolean>, private val uploading: MutableState<Boolean>, private val pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, private val fieldFocus: FocusRequester, private val scope: CoroutineScope, private val context: Context, private val input: MutableState<String>, private val sending: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        DialogPaneNav(registry = registry, onClose = onClose)
        val shape = RoundedCornerShape(18.dp)
        val border = BorderStroke(1.dp, CardBorder)
        // imePadding comes after the size modifiers, so keyboard insets are taken out of the 95%
        // box as inner padding and do not enlarge the dialog.
        Surface(modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.95f).imePadding(), shape = shape, color = WsBg, tonalElevation = 0.dp, shadowElevation = 0.dp, border = border) { SteamChatScreenContent(onClose, friend, messages, listState, loading, uploading, pickImage, fieldFocus, scope, context, input, sending)() }
    }
}
