/*
 * Renders the friends drawer body: the user's own card with a state changer, an online count, then
 * a scrolling list of friends grouped into in-game, online and offline sections. The caller passes
 * both the full friends list and the three grouped lists. The full list feeds only the count and
 * the empty notice, while the grouped lists feed the rows. Each row gets an installed flag,
 * checked against installedGameIds, plus the three action callbacks, passed on unchanged. With
 * chat disabled, one notice takes the place of the whole list.
 */
package com.caltania.cmod.feature.stores.steam.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.TextSecondary
import com.caltania.cmod.feature.stores.steam.data.SteamFriend
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.feature.stores.steam.enums.EPersonaState

@Composable
internal fun ColumnScope.FriendsDrawerSheetContent(
    self: SteamFriend,
    chatEnabled: Boolean,
    onSetState: (EPersonaState) -> Unit,
    friends: List<SteamFriendEntry>,
    inGame: List<SteamFriendEntry>,
    online: List<SteamFriendEntry>,
    offline: List<SteamFriendEntry>,
    installedGameIds: Set<Int>,
    onOpenChat: (SteamFriendEntry) -> Unit,
    onJoinGame: (SteamFriendEntry) -> Unit,
    onPlayGame: (SteamFriendEntry) -> Unit,
) {
    // The outer column fills the drawer's height so that the inner list's weight(1f) has leftover
    // space to claim below the card and header.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .statusBarsPadding()
            .padding(14.dp, 16.dp),
    ) {
        // SelfCard gets onSetState directly, so a persona-state change goes straight to the
        // caller.
        SelfCard(self, chatEnabled, onSetState)
        Spacer(Modifier.height(14.dp))

        // Online-friend count header, only shown while chat is on.
        if (chatEnabled) {
            // The number comes from filtering the full friends list on isOnline, not from the
            // sizes of the grouped lists, so it may not equal the in-game count plus the online
            // count.
            Text(
                text = stringResource(R.string.steam_friends_count, friends.count { it.isOnline }),
                style = MaterialTheme.typography.labelMedium,
                color = TextSecondary,
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
            )
        }
        // The list takes the remaining height and scrolls on its own.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // With chat off, none of the lists are read and only this message is shown, whatever
            // data was passed in.
            if (!chatEnabled) {
                Text(
                    text = stringResource(R.string.steam_friends_chat_off),
                    style = MaterialTheme.typography.bodySmall,
                    color = TextSecondary,
                    modifier = Modifier.padding(12.dp),
                )
            } else {
                // Sectioned list. Each bucket only renders when it has contents.
                val inGameCount = inGame.size
                if (inGameCount > 0) {
                    SectionHeader(stringResource(R.string.steam_friends_section_in_game, inGameCount))
                    // In-game entries use InGameFriendCard, while the online and offline sections
                    // use FriendRow. For example, an entry whose gameAppId is in installedGameIds
                    // gets true as its second argument.
                    inGame.forEach { entry ->
                        InGameFriendCard(
                            entry,
                            entry.gameAppId in installedGameIds,
                            onOpenChat,
                            onJoinGame,
                            onPlayGame,
                        )
                    }
                }

                val onlineCount = online.size
                // Each section's count goes into a formatted header string, so an online list of 4
                // gives a header built with 4.
                if (onlineCount > 0) {
                    SectionHeader(stringResource(R.string.steam_friends_section_online, onlineCount))
                    online.forEach { entry ->
                        FriendRow(
                            entry,
                            entry.gameAppId in installedGameIds,
                            onOpenChat,
                            onJoinGame,
                            onPlayGame,
                        )
                    }
                }

                val offlineCount = offline.size
                if (offlineCount > 0) {
                    SectionHeader(stringResource(R.string.steam_friends_section_offline, offlineCount))
                    offline.forEach { entry ->
                        FriendRow(
                            entry,
                            entry.gameAppId in installedGameIds,
                            onOpenChat,
                            onJoinGame,
                            onPlayGame,
                        )
                    }
                }

                // This check uses the full friends list, not the grouped lists, so the notice
                // shows only when the caller passed no friends at all.
                if (friends.isEmpty()) {
                    Text(
                        text = stringResource(R.string.steam_friends_none_loaded),
                        style = MaterialTheme.typography.bodySmall,
                        color = TextSecondary,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
        }
    }
}
