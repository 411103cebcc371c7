/*
 * Launches the friend's game with no connect string, using a new ContainerManager.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.runtime.container.ContainerManager

internal suspend fun launchFriendGame(
    activity: UnifiedActivity,
    context: Context,
    entry: SteamFriendEntry,
) {
    val app = launchAppLookup(entry)
    // A null app record ends the call with no launch and no toast.
    if (app != null) activity.launchSteamGame(context, ContainerManager(context), app, null)
}
