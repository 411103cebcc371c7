package com.caltania.cmod.feature.stores.steam.utils

import android.content.Context
import android.os.Build
import android.provider.Settings

/** Steam-side facts about this device. */
object SteamUtils {
    /** The name Steam shows for this machine: the device name the user set, else its model. */
    fun getMachineName(context: Context): String =
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)?.takeIf { it.isNotBlank() }
            ?: "${Build.MANUFACTURER} ${Build.MODEL}".trim()
}
