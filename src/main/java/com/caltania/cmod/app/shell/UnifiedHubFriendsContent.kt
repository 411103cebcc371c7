/*
 * Builds the friends drawer from Steam persona and friend state, turning each drawer callback into
 * work launched on the given coroutine scope. Picking a friend for chat stores it in chatFriend
 * and closes the drawer. The other two friend actions close the drawer and start a game-related
 * call, each in its own coroutine.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.caltania.cmod.feature.stores.steam.data.SteamFriend
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.feature.stores.steam.enums.EPersonaState
import com.caltania.cmod.feature.stores.steam.friends.FriendsDrawerContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UnifiedHubFriendsContent(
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
    // Reading isOpen here ties this composable's recomposition to the drawer opening or closing.
    val drawerOpen = rightDrawerState.isOpen
    // Because remember is keyed on scope, the same lambda instance survives recompositions, so
    // FriendsDrawerContent is not handed a new callback each time.
    val onPersonaStateChange =
        remember(scope) {
            { state: EPersonaState ->
                scope.launch { PersonaStateUpdate(state)(this) }
                // Without this the lambda would return the Job from launch rather than Unit, which
                // the callback type expects.
                Unit
            }
        }
    val onChatFriendSelected =
        remember(scope, rightDrawerState) {
            { friend: SteamFriendEntry ->
                chatFriend.value = friend
                scope.launch { CloseRightDrawerAction(rightDrawerState)(this) }
                Unit
            }
        }
    val onFriendDetailsSelected =
        remember(scope, rightDrawerState, context, activity) {
            { friend: SteamFriendEntry ->
                scope.launch { CloseRightDrawerAltAction(rightDrawerState)(this) }
                // Launched separately, so it starts without waiting for the drawer-closing
                // coroutine above to finish.
                scope.launch { joinFriendGame(friend, context, activity) }
                Unit
            }
        }
    val onFriendChatSelected =
        remember(scope, rightDrawerState, activity, context) {
            { friend: SteamFriendEntry ->
                scope.launch { closeRightDrawer(rightDrawerState) }
                scope.launch { launchFriendGame(activity, context, friend) }
                Unit
            }
        }

    // Each State is read here, so a change to any of them recomposes this function and passes
    // fresh values down.
    FriendsDrawerContent(
        drawerOpen = drawerOpen,
        persona = persona.value ?: SteamFriend(),
        friends = friends.value,
        installedFriendGameIds = installedFriendGameIds.value,
        chatServiceEnabled = chatServiceEnabled.value,
        onPersonaStateChange = onPersonaStateChange,
        onChatFriendSelected = onChatFriendSelected,
        onFriendDetailsSelected = onFriendDetailsSelected,
        onFriendChatSelected = onFriendChatSelected,
    )
}
