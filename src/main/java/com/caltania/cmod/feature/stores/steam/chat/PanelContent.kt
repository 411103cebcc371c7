/*
 * Draws the chat overlay panel: a header bar with a title, an optional back button and a close
 * button, and below it a body that crossfades between the friends list and an open conversation. A
 * convId of 0 means no conversation is open. It selects the title, decides whether the back button
 * appears, and sets where the close button sits in the pane navigation grid. Both buttons act only
 * through the service: back writes 0 into service.conversationId, and close calls
 * service.collapse().
 */
package com.caltania.cmod.feature.stores.steam.chat

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.SurfaceDark
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.shared.ui.nav.paneNavItem

/**
 * ordered, friends and unread are not read here; they are passed unchanged to ConversationOrList
 * for the body, while current only supplies the header title and may be null.
 */
internal class PanelContent(
    private val convId: Long,
    private val current: SteamFriendEntry?,
    private val service: ChatOverlayService,
    private val ordered: List<SteamFriendEntry>,
    private val friends: State<List<SteamFriendEntry>>,
    private val unread: State<Map<Long, Int>>,
) {
    @Composable
    operator fun invoke() {
        // imePadding shrinks the column while the on-screen keyboard is up, so the header and body
        // stay above it.
        Column(modifier = Modifier.fillMaxSize().imePadding()) {
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(SurfaceDark)
                        .padding(horizontal = 4.dp, vertical = 8.dp),
            ) {
                // Conversation partner's name (or Steam ID), otherwise the friends list title
                val title =
                    current?.let { entry -> entry.name.ifBlank { entry.steamId.toString() } }
                        ?: stringResource(R.string.steam_chat_heads_friends_title)
                // The 96dp side padding keeps the centred title clear of the icon buttons overlaid
                // at both ends of the same Box, and long names are cut to one line with an
                // ellipsis.
                Text(
                    text = title,
                    modifier =
                        Modifier
                            .align(Alignment.Center)
                            .fillMaxWidth()
                            .padding(horizontal = 96.dp),
                    color = TextPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Back button, only shown while a conversation is open
                if (convId != 0L) {
                    // The same reset is given to both onClick and paneNavItem, so a tap and pane
                    // navigation both return to the friends list.
                    IconButton(
                        onClick = { service.conversationId.longValue = 0L },
                        modifier =
                            Modifier
                                .align(Alignment.CenterStart)
                                .paneNavItem(
                                    onClick = { service.conversationId.longValue = 0L },
                                    isButton = true,
                                    row = 0,
                                    column = 0,
                                ),
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null,
                            tint = TextPrimary,
                        )
                    }
                }
                // With a conversation open, back holds row 0, column 0 and close moves to column
                // 1; otherwise close takes column 0, so the header row never starts with an empty
                // slot.
                IconButton(
                    onClick = { service.collapse() },
                    modifier =
                        Modifier
                            .align(Alignment.CenterEnd)
                            .paneNavItem(
                                onClick = { service.collapse() },
                                isButton = true,
                                row = 0,
                                column = if (convId != 0L) 1 else 0,
                            ),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                        tint = TextPrimary,
                    )
                }
            }
            // The body takes all height left under the header through weight. The lambda renders
            // the id it is handed rather than convId, so during a fade the outgoing content keeps
            // drawing its old conversation or list while the new one fades in.
            Crossfade(
                targetState = convId,
                modifier = Modifier.weight(1.0f),
                label = "panelBody",
            ) { id ->
                ConversationOrList(service, ordered, friends, unread).invoke(id)
            }
        }
    }
}
