/*
 * Wraps the Steam friends drawer in a composition local that forces left-to-right layout. It
 * passes the drawer state, coroutine scope, context, activity and friend-related state to
 * UnifiedHubFriendsContent unchanged. It keeps no state of its own, so the caller still owns every
 * holder.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.caltania.cmod.feature.stores.steam.data.SteamFriend
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import kotlinx.coroutines.CoroutineScope

@Composable
fun UnifiedHubLayoutContent(
    rightDrawerState: DrawerState,
    scope: CoroutineScope,
    context: Context,
    activity: UnifiedActivity,
    persona: State<SteamFriend?>,
    friends: State<List<SteamFriendEntry>>,
    installedFriendGameIds: MutableState<Set<Int>>,
    chatServiceEnabled: State<Boolean>,
    chatFriend: MutableState<SteamFriendEntry?>,
) {
    // Drawer content is always laid out left-to-right
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // State holders are passed instead of their values, so the reads happen inside
        // UnifiedHubFriendsContent and so does the recomposition they trigger.
        UnifiedHubFriendsContent(
            rightDrawerState = rightDrawerState,
            scope = scope,
            context = context,
            activity = activity,
            persona = persona,
            friends = friends,
            installedFriendGameIds = installedFriendGameIds,
            chatServiceEnabled = chatServiceEnabled,
            chatFriend = chatFriend,
        )
    }
}
