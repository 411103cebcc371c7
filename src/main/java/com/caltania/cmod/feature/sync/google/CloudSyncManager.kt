/*
 * Collects the sign-ins stored on this device into a Payload: Steam's come from PrefManager, and
 * GOG's and Epic's from their own preference files. The Payload is written as JSON to one Play
 * Games snapshot and read back to restore logins. Restored logins go into the same places they
 * were read from and are then announced on the store session bus. Each read of both sides is
 * cached in this object's preferences and published through state, so the settings page can show a
 * summary without signing in.
 */
package com.caltania.cmod.feature.sync.google

import android.app.Activity
import android.content.Context
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.common.Store
import com.caltania.cmod.feature.stores.common.StoreSessionEvent
import com.caltania.cmod.feature.stores.common.StoreSessionEventBus
import com.caltania.cmod.feature.stores.gog.service.GOGConstants
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.google.android.gms.games.SnapshotsClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import timber.log.Timber

/**
 * Backs up the stores' sign-ins (their saved login tokens) to one Google Play Games saved-game
 * snapshot, restores them, and keeps a cached summary of both sides for the Google settings page.
 */
object CloudSyncManager {
    /**
     * localStores come from this device, while remoteStores and lastBackupAtMs come from the
     * snapshot; they are empty and null when not signed in or when no snapshot exists.
     */
    data class StoreLoginSyncState(
        val syncEnabled: Boolean,
        val googleSignedIn: Boolean,
        val localStores: Set<String>,
        val remoteStores: Set<String>,
        val lastBackupAtMs: Long?,
    )

    class SyncSummary(
        val restoredStores: Set<String>,
        val localStores: Set<String>,
        val remoteStores: Set<String>,
        val lastSavesBackupUpdatedAtMs: Long?,
    )

    /** The stores' logins keyed by store name ("steam", "gog", "epic"). */
    class Payload(val createdAt: Long?, val stores: Map<String, JSONObject>) {
        /**
         * A null createdAt makes JSONObject.put drop the key, and fromJson then reads it back as
         * null.
         */
        fun toJson(): String =
            JSONObject()
                .put("createdAt", createdAt)
                .put("stores", JSONObject().apply { stores.forEach { (k, v) -> put(k, v) } })
                .toString()

        companion object {
            // Malformed JSON, a missing stores object, or a store entry that is not an object all
            // give null instead of throwing.
            fun fromJson(json: String): Payload? =
                runCatching {
                    val o = JSONObject(json)
                    val stores = o.getJSONObject("stores")
                    Payload(
                        if (o.has("createdAt")) o.getLong("createdAt") else null,
                        stores.keys().asSequence().associateWith { stores.getJSONObject(it) },
                    )
                }.getOrNull()
        }
    }

    /**
     * Both are null when sign-in fails or no snapshot has this name. A time with a null payload
     * means the snapshot exists but its bytes were missing or unparsable.
     */
    class RemoteDownload(val payload: Payload?, val lastModifiedTime: Long?)

    private const val TAG = "CloudSyncManager"
    private const val PREFS = "cloud_sync"
    private const val KEY_SYNC_ENABLED = "google_sync_enabled"
    private const val KEY_CACHED_STATE = "store_login_state"
    /**
     * Backup, restore and the remote read all find the snapshot by this unique name.
     */
    private const val SNAPSHOT_NAME = "store_logins"
    /**
     * Store keys are lower case; rehydrateRestoredStores matches them to Store entries ignoring
     * case.
     */
    private const val STEAM = "steam"
    private const val GOG = "gog"
    private const val EPIC = "epic"

    /** Where GOG's and Epic's sign-ins are kept: their preferences file and its login keys (expires_at a Long, the rest strings). */
    private val PREFS_LOGINS =
        mapOf(
            GOG to (GOGConstants.PREFS_NAME to listOf("access_token", "refresh_token", "user_id", "expires_at")),
            EPIC to ("epic_auth" to listOf("access_token", "refresh_token", "account_id", "display_name", "expires_at")),
        )

    internal val syncMutex = Mutex()
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow<StoreLoginSyncState?>(null)

    /** The last state read, for screens to follow. */
    val state: StateFlow<StoreLoginSyncState?> = _state

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Sync is on until the user turns it off.
     */
    fun isGoogleSyncEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_SYNC_ENABLED, true)

    fun setGoogleSyncEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SYNC_ENABLED, enabled).apply()
    }

    suspend fun performSmartSync(activity: Activity, preferRestoreForMissingStores: Boolean): SyncSummary =
        performSmartSyncBody(activity, preferRestoreForMissingStores)

    suspend fun refreshStoreLoginState(activity: Activity): StoreLoginSyncState = refreshStoreLoginStateBody(activity)

    /** Called when the saved-games sign-in screen returns: re-reads the state in the background. */
    fun onSavedGamesPermissionResult(activity: Activity) {
        scope.launch { runCatching { refreshStoreLoginState(activity) }.onFailure { Timber.tag(TAG).e(it, "refresh failed") } }
    }

    internal fun readCachedStoreLoginState(activity: Activity): StoreLoginSyncState {
        // There is no network access here: remote fields come from the cache that
        // readStateInternal wrote, and local stores are read fresh. With no cache or unreadable
        // JSON, the state reads as not signed in, with no remote stores and no backup time.
        val cached = prefs(activity).getString(KEY_CACHED_STATE, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        return StoreLoginSyncState(
            syncEnabled = isGoogleSyncEnabled(activity),
            googleSignedIn = cached?.optBoolean("googleSignedIn") ?: false,
            localStores = collectLocalPayload(activity).stores.keys,
            remoteStores = cached?.optJSONArray("remoteStores")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }.orEmpty(),
            lastBackupAtMs = cached?.takeIf { it.has("lastBackupAtMs") }?.getLong("lastBackupAtMs"),
        )
    }

    internal fun notSignedInState(activity: Activity): StoreLoginSyncState =
        StoreLoginSyncState(isGoogleSyncEnabled(activity), false, collectLocalPayload(activity).stores.keys, emptySet(), null)
            .also { _state.value = it }

    internal suspend fun isAuthenticatedBlocking(activity: Activity): Boolean =
        GameSaveBackupManager.ensureAuthenticated(activity, GoogleAuthMode.SILENT)

    /**
     * Without authentication the snapshot is not read, so remoteStores is empty and lastBackupAtMs
     * is null.
     */
    internal suspend fun readStateInternal(activity: Activity, authenticated: Boolean): StoreLoginSyncState {
        val remote = if (authenticated) readRemotePayload(activity) else RemoteDownload(null, null)
        val state =
            StoreLoginSyncState(
                syncEnabled = isGoogleSyncEnabled(activity),
                googleSignedIn = authenticated,
                localStores = collectLocalPayload(activity).stores.keys,
                remoteStores = remote.payload?.stores?.keys.orEmpty(),
                lastBackupAtMs = remote.lastModifiedTime,
            )
        // Every read overwrites the cache. A null lastBackupAtMs drops that key, which
        // readCachedStoreLoginState maps back to null through its has check.
        prefs(activity).edit().putString(
            KEY_CACHED_STATE,
            JSONObject()
                .put("googleSignedIn", state.googleSignedIn)
                .put("remoteStores", org.json.JSONArray(state.remoteStores.toList()))
                .put("lastBackupAtMs", state.lastBackupAtMs)
                .toString(),
        ).apply()
        _state.value = state
        return state
    }

    /** The logins stored on this device. */
    internal fun collectLocalPayload(activity: Activity): Payload {
        // Insertion order keeps Steam first, then GOG, then Epic.
        val stores = LinkedHashMap<String, JSONObject>()
        if (PrefManager.refreshToken.isNotEmpty()) {
            stores[STEAM] =
                JSONObject()
                    .put("refreshToken", PrefManager.refreshToken)
                    .put("userName", PrefManager.steamUserName)
                    .put("steamId64", PrefManager.steamUserSteamId64)
                    .put("accountId", PrefManager.steamUserAccountId)
        }
        // GOG and Epic count as signed in when their refresh_token is a non-empty string. Only the
        // listed keys that exist are copied, and they keep their stored types, so expires_at stays
        // a Long.
        PREFS_LOGINS.forEach { (store, file) ->
            val p = activity.getSharedPreferences(file.first, Context.MODE_PRIVATE)
            if (!p.getString("refresh_token", null).isNullOrEmpty()) {
                stores[store] = JSONObject().apply { file.second.forEach { key -> p.all[key]?.let { put(key, it) } } }
            }
        }
        // createdAt is the time of collection, so each backup stamps a new time.
        return Payload(System.currentTimeMillis(), stores)
    }

    private suspend fun signedInClient(activity: Activity, authMode: GoogleAuthMode): SnapshotsClient? =
        if (GameSaveBackupManager.ensureAuthenticated(activity, authMode)) GameSaveBackupManager.freshSnapshotsClient(activity) else null

    internal suspend fun readRemotePayload(activity: Activity): RemoteDownload {
        val client = signedInClient(activity, GoogleAuthMode.SILENT) ?: return RemoteDownload(null, null)
        val meta = GameSaveBackupManager.loadAllSnapshotsMetadata(client).firstOrNull { it.uniqueName == SNAPSHOT_NAME }
            ?: return RemoteDownload(null, null)
        val payload = GameSaveBackupManager.readSnapshotBytes(client, SNAPSHOT_NAME)?.let { Payload.fromJson(String(it, Charsets.UTF_8)) }
        return RemoteDownload(payload, meta.lastModifiedTimestamp)
    }

    /** Writes back the remote logins of stores that have none on this device. */
    internal fun restoreMissingStores(activity: Activity, remote: Payload): Set<String> {
        // Example: with local {steam} and remote {steam, gog}, only gog is written, and the result
        // is {gog} if its commit succeeds. A failed write drops that store from the result.
        val local = collectLocalPayload(activity).stores.keys
        return remote.stores.filterKeys { it !in local }.filter { (store, login) -> writeLogin(activity, store, login) }.keys
    }

    /**
     * Steam needs refreshToken, since getString throws JSONException without it; the other Steam
     * fields default to empty or zero. A store name other than Steam, GOG or Epic gives false.
     */
    private fun writeLogin(context: Context, store: String, login: JSONObject): Boolean =
        when (store) {
            STEAM -> {
                PrefManager.refreshToken = login.getString("refreshToken")
                PrefManager.steamUserName = login.optString("userName")
                PrefManager.steamUserSteamId64 = login.optLong("steamId64")
                PrefManager.steamUserAccountId = login.optInt("accountId")
                true
            }
            else ->
                PREFS_LOGINS[store]?.let { (file, keys) ->
                    val edit = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                    // Only keys present in the login are written, so keys already in the file but
                    // absent from the login keep their values. expires_at is written as a Long to
                    // match how collectLocalPayload reads it.
                    keys.filter(login::has).forEach { key ->
                        if (key == "expires_at") edit.putLong(key, login.getLong(key)) else edit.putString(key, login.getString(key))
                    }
                    // commit writes synchronously, and its Boolean becomes the result.
                    edit.commit()
                } ?: false
        }

    /** Tells the app the restored stores have a session again. */
    internal fun rehydrateRestoredStores(activity: Activity, stores: Set<String>) {
        // A name with no matching Store entry emits nothing.
        stores.forEach { name ->
            Store.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?.let { StoreSessionEventBus.emit(StoreSessionEvent.SessionRestored(it)) }
        }
    }

    suspend fun backupStoreLogins(activity: Activity): String {
        // The checks run in order: sync switch, interactive sign-in, then at least one local
        // login. Each failure returns its own message string instead of throwing.
        if (!isGoogleSyncEnabled(activity)) return activity.getString(R.string.google_cloud_sync_disabled)
        val client = signedInClient(activity, GoogleAuthMode.INTERACTIVE)
            ?: return activity.getString(R.string.google_cloud_sign_in_first)
        val payload = collectLocalPayload(activity)
        if (payload.stores.isEmpty()) return activity.getString(R.string.google_cloud_no_local_logins)
        // The snapshot content holds only this device's logins, so stores signed in elsewhere but
        // not here are absent from it.
        val ok = GameSaveBackupManager.writeSnapshot(activity, client, SNAPSHOT_NAME, "Store logins", 0L, payload.toJson().toByteArray(Charsets.UTF_8))
        return activity.getString(if (ok) R.string.google_cloud_logins_backed_up else R.string.google_cloud_error_generic)
    }

    suspend fun restoreStoreLogins(activity: Activity): String {
        if (!isGoogleSyncEnabled(activity)) return activity.getString(R.string.google_cloud_sync_disabled)
        // The interactive sign-in only makes sure the account is signed in; readRemotePayload then
        // gets its own client silently.
        if (signedInClient(activity, GoogleAuthMode.INTERACTIVE) == null) return activity.getString(R.string.google_cloud_sign_in_first)
        val payload = readRemotePayload(activity).payload
        if (payload == null || payload.stores.isEmpty()) return activity.getString(R.string.google_cloud_no_backed_up_logins)
        // Unlike restoreMissingStores, this writes every backed-up store, replacing logins already
        // on this device.
        val restored = payload.stores.filter { (store, login) -> writeLogin(activity, store, login) }.keys
        rehydrateRestoredStores(activity, restored)
        return activity.getString(R.string.google_cloud_logins_restored)
    }
}
