package com.caltania.cmod.feature.stores.steam.chat

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry

/** Renders the conversation view or the list depending on the selected id. */
internal class ConversationOrList(
    private val service: ChatOverlayService,
    private val ordered: List<SteamFriendEntry>,
    private val friends: State<List<SteamFriendEntry>>,
    private val unread: State<Map<Long, Int>>,
) {
    @Composable
    operator fun invoke(id: Long) {
        // Reads the live friends state, so removing that friend recomposes back to the list.
        val open = friends.value.firstOrNull { it.steamId == id }
        // An id of zero, or one no longer among the current friends, falls back to the list view.
        if (id != 0L && open != null) {
            service.ConversationView(open, Modifier.fillMaxSize())
        } else {
            service.ConversationListView(ordered, unread.value, Modifier.fillMaxSize()) { service.openConversation(it) }
        }
    }
}
