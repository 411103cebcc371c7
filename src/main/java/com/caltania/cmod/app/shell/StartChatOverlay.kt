/*
 * Starts the chat overlay service only when the user is logged in and chat is enabled.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.State
import com.caltania.cmod.feature.stores.steam.chat.ChatOverlayService

internal fun startChatOverlay(
    isLoggedIn: State<Boolean>,
    chatServiceEnabled: State<Boolean>,
    context: Context,
) {
    if (!isLoggedIn.value || !chatServiceEnabled.value) return
    // A failure to start is swallowed.
    runCatching { ChatOverlayService.start(context) }
}
