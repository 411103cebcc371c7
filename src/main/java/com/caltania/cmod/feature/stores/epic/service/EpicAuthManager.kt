/*
 * Keeps one Epic account session in the private preferences file epic_auth. authenticateWithCode
 * and refreshOnce both post to the OAuth token endpoint through requestToken, which stores every
 * field of a successful answer before returning it. getStoredCredentials returns the stored tokens
 * while they are more than five minutes from expiry, and otherwise calls refreshAccessToken, which
 * lets concurrent callers share one refresh. A refresh refused by the server emits SessionExpired
 * for EPIC, and a successful code sign-in schedules EpicTokenRefreshWorker.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.feature.stores.common.Store
import com.caltania.cmod.feature.stores.common.StoreSessionEvent
import com.caltania.cmod.feature.stores.common.StoreSessionEventBus
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

/** The Epic account session: signs in with an authorization code, stores and refreshes tokens. */
object EpicAuthManager {
    /**
     * expiresAt is an absolute time in epoch milliseconds, computed when the token answer arrives.
     */
    data class EpicCredentials(
        val accessToken: String,
        val refreshToken: String,
        val accountId: String,
        val displayName: String,
        val expiresAt: Long,
    )

    private const val PREFS = "epic_auth"

    /** Tokens this close to expiry are refreshed before use. */
    private const val REFRESH_MARGIN_MS = 5 * 60 * 1000L

    /**
     * Goes through applicationContext, so every caller's context reaches the same preferences
     * file.
     */
    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Only the refresh token counts, so this is true even when the access token has expired.
     */
    fun hasStoredCredentials(context: Context): Boolean = prefs(context).getString("refresh_token", null) != null

    /** Exchanges the code of the Epic login page for tokens and stores them. */
    suspend fun authenticateWithCode(context: Context, authorizationCode: String): Result<EpicCredentials> =
        requestToken(context, FormBody.Builder().add("grant_type", "authorization_code").add("code", authorizationCode))
            .onSuccess { EpicTokenRefreshWorker.schedule(context) }

    /** The refresh under way: a refresh token is good for one use, so calls made meanwhile take its result. */
    private var refreshing: Deferred<Result<EpicCredentials>>? = null

    /**
     * The lock only picks or starts the Deferred, and the await runs after it is released. A
     * finished refresh is not reused, so the next call starts a new one. The async runs in its own
     * IO scope, so cancelling one waiting caller does not cancel the shared refresh.
     */
    suspend fun refreshAccessToken(context: Context): Result<EpicCredentials> =
        synchronized(this) {
            refreshing?.takeIf { it.isActive }
                ?: CoroutineScope(Dispatchers.IO).async { refreshOnce(context) }.also { refreshing = it }
        }.await()

    private suspend fun refreshOnce(context: Context): Result<EpicCredentials> {
        val refreshToken = prefs(context).getString("refresh_token", null)
            ?: return Result.failure(IllegalStateException("Not signed in to Epic"))
        // A refresh the server refuses ends the session; one that could not reach it, met a server error
        // (HTTP 5xx) or got a garbled answer keeps it.
        return requestToken(context, FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", refreshToken))
            .onFailure { if (it !is java.io.IOException && it !is org.json.JSONException) StoreSessionEventBus.emit(StoreSessionEvent.SessionExpired(Store.EPIC)) }
    }

    /** The stored session, refreshed first when its access token has (nearly) expired. */
    suspend fun getStoredCredentials(context: Context): Result<EpicCredentials> {
        val p = prefs(context)
        val refreshToken = p.getString("refresh_token", null)
            ?: return Result.failure(IllegalStateException("Not signed in to Epic"))
        val stored = EpicCredentials(
            p.getString("access_token", "") ?: "",
            refreshToken,
            p.getString("account_id", "") ?: "",
            p.getString("display_name", "") ?: "",
            p.getLong("expires_at", 0L),
        )
        // E.g. with expiry at 12:00 the stored tokens are returned until 11:55 and refreshed after
        // that; a missing expires_at reads as 0 and always forces a refresh.
        if (stored.expiresAt - REFRESH_MARGIN_MS > System.currentTimeMillis()) return Result.success(stored)
        return refreshAccessToken(context)
    }

    fun logout(context: Context) {
        // Clears every key, refresh token included, so hasStoredCredentials becomes false.
        prefs(context).edit().clear().apply()
    }

    private suspend fun requestToken(context: Context, form: FormBody.Builder): Result<EpicCredentials> =
        withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder()
                    .url(EpicConstants.url(EpicConstants.OAUTH_HOST, "/account/api/oauth/token"))
                    .post(form.add("token_type", "eg1").build())
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        val message = "Epic token request failed: HTTP ${response.code}"
                        // Server errors are thrown as IOException, which refreshOnce does not
                        // treat as an expired session; every other failing status is a plain
                        // Exception and does end it.
                        throw if (response.code >= 500) java.io.IOException(message) else Exception(message)
                    }
                    // A missing access_token, refresh_token or account_id throws JSONException,
                    // which also leaves the session in place.
                    val json = JSONObject(body)
                    val credentials = EpicCredentials(
                        json.getString("access_token"),
                        json.getString("refresh_token"),
                        json.getString("account_id"),
                        json.optString("displayName"),
                        System.currentTimeMillis() + json.optLong("expires_in", 7200L) * 1000L,
                    )
                    // commit writes synchronously, so the new refresh token is stored before the
                    // credentials are returned.
                    prefs(context).edit()
                        .putString("access_token", credentials.accessToken)
                        .putString("refresh_token", credentials.refreshToken)
                        .putString("account_id", credentials.accountId)
                        .putString("display_name", credentials.displayName)
                        .putLong("expires_at", credentials.expiresAt)
                        .commit()
                    credentials
                }
            }.onFailure { Timber.tag("Epic").e(it, "Epic sign-in failed") }
        }
}
