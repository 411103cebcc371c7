/*
 * Draws the bubble's face for ChatOverlayService. It looks up the head friend by the service's
 * headFriendId, sums every unread count, and hands both to BubbleContent. The whole bubble fades
 * whenever bubbleDimmed is set.
 */
package com.caltania.cmod.feature.stores.steam.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.feature.stores.steam.service.SteamService

internal class DimmableBubble(private val service: ChatOverlayService) {
    @Composable
    operator fun invoke() {
        val svc = remember { SteamService.instance }
        val friends = svc?.friendsList?.collectAsState() ?: remember { mutableStateOf<List<SteamFriendEntry>>(emptyList()) }
        val unread = svc?.unreadCounts?.collectAsState() ?: remember { mutableStateOf(emptyMap<Long, Int>()) }
        // A headFriendId of 0, or of someone not in the list, leaves head null.
        val headId = service.headFriendId.longValue
        val head = friends.value.find { it.steamId == headId }

        val dim = service.bubbleDimmed.value
        val targetAlpha = if (dim) 0.20f else 1f
        // The alpha animates between 1 and 0.20 rather than jumping. The dimmed bubble still takes
        // touches, since its container handles them.
        val animated by animateFloatAsState(targetValue = targetAlpha, label = "bubbleAlpha")
        Box(modifier = Modifier.alpha(animated), contentAlignment = Alignment.TopStart) {
            service.BubbleContent(head, unread.value.values.sum())
        }
    }
}
