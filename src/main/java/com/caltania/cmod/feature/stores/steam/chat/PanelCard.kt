/*
 * Sizes the chat panel's card to the panel window and fills it with PanelContent, passing the
 * panel's state straight through. A new instance is built with fresh arguments each time the panel
 * recomposes in expand.
 */
package com.caltania.cmod.feature.stores.steam.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.feature.stores.steam.WsBg
import com.caltania.cmod.feature.stores.steam.CardBorder
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry

// Chat panel card shown inside the panel's AnimatedVisibility.
internal class PanelCard(private val panelWpx: Int, private val service: ChatOverlayService, private val panelHpx: Int, private val convId: Long, private val current: SteamFriendEntry?, private val ordered: List<SteamFriendEntry>, private val friends: State<List<SteamFriendEntry>>, private val unread: State<Map<Long, Int>>) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Window sizes arrive in pixels and are divided by density to get dp, so the card matches
        // the window. For example, 972 px at density 2.75 becomes about 353.5 dp, which lays out
        // back at 972 px.
        Surface(
            modifier =
                Modifier
                    .width((panelWpx / service.density).dp)
                    .height((panelHpx / service.density).dp),
            shape = RoundedCornerShape(18.dp),
            color = WsBg,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
            border = BorderStroke(1.dp, CardBorder),
            content = { PanelContent(convId, current, service, ordered, friends, unread)() })
    }
}
