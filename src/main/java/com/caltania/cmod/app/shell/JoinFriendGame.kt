/*
 * Handles a request to join a friend's game by looking up the app record and the installed record,
 * then either launching the game or showing a toast.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import android.widget.Toast
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.data.SteamFriendEntry
import com.caltania.cmod.runtime.container.ContainerManager

// Joins the friend's game when it is owned and installed; otherwise tells the user what is missing.
internal suspend fun joinFriendGame(
    entry: SteamFriendEntry,
    context: Context,
    activity: UnifiedActivity,
) {
    // The two lookups run one after the other, and each suspends this coroutine until its IO call
    // returns.
    val app = joinAppLookup(entry)
    val installed = joinInstalledLookup(entry)
    // A game name that is empty or only spaces falls back to a generic string resource.
    val gameName = entry.gameName.ifBlank { context.getString(R.string.steam_join_the_game) }
    when {
        app != null && installed != null -> {
            Toast.makeText(
                context,
                context.getString(R.string.steam_join_joining, entry.name, gameName),
                Toast.LENGTH_SHORT,
            ).show()
            // Unlike launchFriendGame, this passes the friend's connect string into the launch.
            activity.launchSteamGame(context, ContainerManager(context), app, entry.connectString)
        }
        // An app record without an installed record leads to the install prompt.
        app != null ->
            Toast.makeText(context, context.getString(R.string.steam_join_install, gameName, entry.name), Toast.LENGTH_LONG).show()
        else ->
            Toast.makeText(context, context.getString(R.string.steam_join_not_owned, gameName), Toast.LENGTH_LONG).show()
    }
}
