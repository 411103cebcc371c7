package com.caltania.cmod.feature.stores.steam.service

import android.content.Context
import android.os.Looper
import com.caltania.cmod.feature.stores.steam.data.PostSyncInfo
import com.caltania.cmod.feature.stores.steam.enums.PathType
import com.caltania.cmod.feature.stores.steam.enums.SaveLocation
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.beginLaunchAppBlocking(
    appId: Int,
    ignorePendingOperations: Boolean,
    preferredSave: SaveLocation,
    isOffline: Boolean,
    callback: SteamService.Companion.CloudSyncCallback?,
    context: Context,
): PostSyncInfo {
    // Throws IllegalStateException on the main thread, because await() below suspends for the
    // whole cloud sync.
    check(Looper.myLooper() != Looper.getMainLooper()) {
        "beginLaunchAppBlocking must not be called on the main thread"
    }
    // Build the prefix resolver here and pass it into
    // `SteamService.beginLaunchApp` for cloud-save path mapping.
    //
    // Account id: the logged-in SteamID first, then the persisted
    // 64-bit id (low 32 bits), then the persisted account id, else 0.
    val canonicalSteamUserAccountID: Long =
        SteamService.getUserSteamId()?.accountID
            ?: PrefManager.steamUserSteamId64.takeIf { it != 0L }?.let { it and 0xffff_ffffL }
            ?: PrefManager.steamUserAccountId.takeIf { it != 0 }?.toLong()
            ?: 0L
    // Each root prefix is resolved on demand with the account id fixed above, which is 0 when none
    // is known.
    val prefixFn: (String) -> String = { rootPrefix ->
        PathType.from(rootPrefix).toAbsPath(
            context = context,
            appId = appId,
            steamUserAccountId = canonicalSteamUserAccountID,
        )
    }
    var failed = false
    try {
        return SteamService.beginLaunchApp(
            appId,
            this,
            ignorePendingOperations,
            preferredSave,
            prefixFn,
            isOffline,
            { msg, prog -> callback?.onProgress(msg, prog) },
        ).await()
    } catch (e: Exception) {
        // CancellationException is an Exception too, so a cancelled launch is reported as a
        // failure. The exception is rethrown after reporting.
        failed = true
        // Exceptions without a message get a generic text so onComplete always receives a reason.
        callback?.onComplete(false, e.message ?: "Steam cloud sync failed.")
        throw e
    } finally {
        // Success is reported unless an Exception was already reported.
        if (!failed) callback?.onComplete(true, "")
    }
}
