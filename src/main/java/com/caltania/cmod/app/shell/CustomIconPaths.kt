/*
 * Maps each app with a negative id to the absolute path of its PNG under custom_icons in the app's
 * files directory, but only when that file exists.
 */
package com.caltania.cmod.app.shell

import android.content.Context
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import java.io.File

internal fun customIconPaths(
    appsSnapshot: List<SteamApp>,
    context: Context,
): Map<Int, String> =
    appsSnapshot
        .mapNotNull { app ->
            if (app.id < 0) {
                // Slashes in the name become underscores so it stays a single file name inside
                // custom_icons.
                val safeName = app.name.replace("/", "_").replace("\\", "_")
                val customIconFile = File(context.filesDir, "custom_icons/$safeName.png")
                if (customIconFile.exists()) app.id to customIconFile.absolutePath else null
            } else {
                null
            }
        }.toMap()
