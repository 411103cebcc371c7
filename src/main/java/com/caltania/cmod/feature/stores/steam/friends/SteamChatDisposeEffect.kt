/*
 * Compose disposal result for a friend's chat: on dispose it asks the Steam service, if running,
 * to clear that friend's active conversation.
 */
package com.caltania.cmod.feature.stores.steam.friends

import androidx.compose.runtime.DisposableEffectResult
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.feature.stores.steam.service.SteamService

internal class SteamChatDisposeEffect(private val friend: SteamFriendEntry) : DisposableEffectResult {
    override fun dispose() { SteamService.instance?.clearActiveConversation(friend.steamId) }
}
