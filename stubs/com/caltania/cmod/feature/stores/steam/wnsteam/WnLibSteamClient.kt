package com.caltania.cmod.feature.stores.steam.wnsteam

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the native Steam client library (libsteamclient) and the account it reaches. The
 * real binding cannot run here, so this serves a Steam account from a folder on this machine and
 * keeps the client state a launched game reads in that folder's client_state.json.
 *
 * The folder is the setting "account_dir" of the preferences "wn_steam_stand_in", by default
 * files/steam_account under the app's files dir. Its layout:
 * - account.json: {"accountName", "password", "steamId64", "personaName", "cloudQuota"}
 * - licenses.json: [{"packageid", "access_token", "time_created", "appids": [..], "depotids": [..]}]
 * - apps/<appId>.json: an app's product info: {"appid", "name", "type", "installdir", "executable",
 *   "dlc_for", "dlcappids", "access_token", "depots": {"<depotId>": {"dlcappid", "language",
 *   "manifests": {"<branch>": {"gid", "size", "download"}}}}}
 * - depots/<depotId>/<gid>/...: the files of each depot manifest
 * - cloud/<appId>/files/<encoded prefixed path>, cloud/<appId>/changenumber: Steam Cloud files
 * - tokens.txt: refresh tokens handed out by sign-in
 * - friends.json, chat/, avatars/<hash>.jpg, stats/, workshop/<appId>.json, depots/workshop/<manifest>/:
 *   friends, chats, avatars, achievement schemas and stats, and Workshop items (see WnSteamSession)
 */
object WnLibSteamClient {
    private const val PREFS = "wn_steam_stand_in"
    private const val KEY_DIR = "account_dir"

    /** The account folder this machine serves, from the setting or under the app's files dir. */
    @JvmStatic
    fun accountDir(context: Context): File {
        val set = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DIR, null)
        return if (set.isNullOrEmpty()) File(context.filesDir, "steam_account") else File(set)
    }

    @Volatile
    internal var stateFile: File? = null

    @Synchronized
    private fun update(block: JSONObject.() -> Unit) {
        val file = stateFile ?: return
        val state = if (file.isFile) JSONObject(file.readText()) else JSONObject()
        state.block()
        file.writeText(state.toString())
    }

    private fun JSONObject.app(appId: Int): JSONObject =
        optJSONObject("apps")?.optJSONObject("$appId")
            ?: JSONObject().also { put("apps", (optJSONObject("apps") ?: JSONObject()).put("$appId", it)) }

    @JvmStatic
    fun reportLogonFailure(code: Int, timedOut: Boolean) = update { put("logonFailure", JSONObject().put("code", code).put("timedOut", timedOut)) }

    @JvmStatic
    fun setPersonaState(state: Int) = update { put("personaState", state) }

    @JvmStatic
    fun setPersonaName(name: String) = update { put("personaName", name) }

    @JvmStatic
    fun setFriendAvatarHash(steamId: Long, hash: ByteArray) =
        update { put("avatars", (optJSONObject("avatars") ?: JSONObject()).put("$steamId", hash.joinToString("") { "%02x".format(it) })) }

    @JvmStatic
    fun setOwnedApps(appIds: IntArray) = update { put("ownedApps", JSONArray(appIds.toList())) }

    @JvmStatic
    fun setInstalledApps(appIds: IntArray) = update { put("installedApps", JSONArray(appIds.toList())) }

    @JvmStatic
    fun setAppInstallDir(appId: Int, dir: String) = update { app(appId).put("installDir", dir) }

    @JvmStatic
    fun setAppDlcs(appId: Int, dlcAppIds: IntArray) = update { app(appId).put("dlcs", JSONArray(dlcAppIds.toList())) }

    @JvmStatic
    fun setInstalledDepots(appId: Int, depotIds: IntArray) = update { app(appId).put("depots", JSONArray(depotIds.toList())) }

    @JvmStatic
    fun setCloudState(appId: Int, fileListJson: String) = update { app(appId).put("cloud", JSONObject(fileListJson)) }

    @JvmStatic
    fun setCloudQuota(totalBytes: Long, availableBytes: Long) =
        update { put("cloudQuota", JSONArray().put(totalBytes).put(availableBytes)) }

    @JvmStatic
    fun setEncryptedAppTicket(appId: Int, ticket: ByteArray) =
        update { app(appId).put("encryptedTicket", android.util.Base64.encodeToString(ticket, android.util.Base64.NO_WRAP)) }

    @JvmStatic
    fun setOwnershipTicket(appId: Int, dlcAppIds: IntArray) = update { app(appId).put("ownershipDlcs", JSONArray(dlcAppIds.toList())) }

    @JvmStatic
    fun setWorkshopItems(appId: Int, publishedFileIds: LongArray) = update { app(appId).put("workshop", JSONArray(publishedFileIds.toList())) }

    @JvmStatic
    fun setItemDefArchive(appId: Int, archive: String) = update { app(appId).put("itemDefs", archive) }
}
