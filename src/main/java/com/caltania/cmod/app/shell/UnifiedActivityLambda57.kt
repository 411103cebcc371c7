/*
 * Bundles the friend selection, visibility, context, coroutine scope, two snapshot state maps,
 * layout and menu state, and seven callbacks that UnifiedActivity.lambda57 takes, and calls it
 * with them plus the Composer and Int passed to invoke. The maps are held by reference, so
 * lambda57 sees their current contents on each call, while the plain Boolean fields keep the
 * values captured at construction.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.caltania.cmod.feature.stores.steam.data.SteamFriend
import kotlinx.coroutines.CoroutineScope

class UnifiedActivityLambda57(
    val activity: UnifiedActivity,
    val selectedFriend: SteamFriend?,
    val visible: Boolean,
    val context: Context,
    val scope: CoroutineScope,
    val tabBadgeCounts: SnapshotStateMap<*, *>,
    val requestedPages: SnapshotStateMap<*, *>,
    val layoutMode: LibraryLayoutMode,
    val menuOpen: Boolean,
    val isLoadingTabs: Boolean,
    val onSelect: Function1<*, *>,
    val onMessageChange: Function2<*, *, *>,
    val onSend: Function2<*, *, *>,
    val onSelectTab: Function1<*, *>,
    val onToggleMenu: Function1<*, *>,
    val onDismiss: Function0<*>,
    val onExpand: Function0<*>,
    val changed: Int,
    val changed1: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        // onMessageChange and onSend are both Function2, and several Booleans sit close together,
        // so a swap in this argument list would still compile.
        return UnifiedActivity.lambda57(activity, selectedFriend, visible, context, scope, tabBadgeCounts, requestedPages, layoutMode, menuOpen, isLoadingTabs, onSelect, onMessageChange, onSend, onSelectTab, onToggleMenu, onDismiss, onExpand, changed, changed1, p0 as Composer, p1 as Int)
    }
}
