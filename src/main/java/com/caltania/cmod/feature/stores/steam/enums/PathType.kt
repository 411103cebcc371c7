package com.caltania.cmod.feature.stores.steam.enums

import android.content.Context
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.runtime.container.ContainerManager
import java.io.File

/**
 * The roots Steam Cloud names a save file under ("%WinMyDocuments%..." and the like), resolved for
 * one game: its install folder, its Steam userdata folder, or a folder of the Windows profile in
 * the game's container.
 */
enum class PathType(private val profileDir: String?) {
    GameInstall(null),
    SteamUserData(null),
    WinMyDocuments("Documents"),
    WinAppDataLocal("AppData/Local"),
    WinAppDataLocalLow("AppData/LocalLow"),
    WinAppDataRoaming("AppData/Roaming"),
    WinSavedGames("Saved Games"),
    None(null),
    ;

    /** The absolute folder this root stands for, for [appId] as played by [steamUserAccountId]. */
    fun toAbsPath(context: Context, appId: Int, steamUserAccountId: Long): String = when (this) {
        GameInstall -> SteamService.getAppDirPath(appId)
        None -> ""
        SteamUserData -> File(containerDrive(context, appId), "Program Files (x86)/Steam/userdata/$steamUserAccountId/$appId/remote").path
        else -> File(containerDrive(context, appId), "users/xuser/$profileDir").path
    }

    companion object {
        /** "%WinMyDocuments%", "WinMyDocuments" and any case of them; anything else is [None]. */
        fun from(prefix: String): PathType {
            val name = prefix.trim('%')
            return entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: None
        }

        /** drive_c of the container the game's library shortcut runs in. */
        private fun containerDrive(context: Context, appId: Int): File {
            val shortcut = ContainerManager(context).loadShortcuts().firstOrNull {
                it.getExtra("game_source") == "STEAM" && it.getExtra("app_id") == appId.toString()
            } ?: error("No container runs Steam app $appId")
            return File(shortcut.container.rootDir, ".wine/drive_c")
        }
    }
}
