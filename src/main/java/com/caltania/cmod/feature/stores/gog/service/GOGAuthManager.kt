/*
 * Keeps the GOG account's OAuth tokens in private shared preferences and gets new ones from the
 * auth host's token endpoint. authenticateWithCode trades a login code for tokens and stores them.
 * getValidCredentials returns the stored tokens, or refreshes and stores them when they are about
 * to run out. getGameCredentials uses the account's refresh token to get a session for a game's
 * own client, and does not store it. All three go through requestToken, which runs on the IO
 * dispatcher and wraps every outcome in a Result. An account counts as signed in when a non-empty
 * refresh token is stored.
 */
package com.caltania.cmod.feature.stores.gog.service

import com.caltania.cmod.feature.stores.common.Store
import com.caltania.cmod.feature.stores.common.StoreSessionEvent
import com.caltania.cmod.feature.stores.common.StoreSessionEventBus
import android.content.Context
import com.caltania.cmod.feature.stores.gog.api.gogHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

/** The signed-in GOG account (or a game's client session, for cloud saves). */
data class GOGCredentials(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val expiresAt: Long,
)

/** Signs in to GOG with the code of its OAuth page and keeps the account's tokens. */
object GOGAuthManager {
    /**
     * store, getStoredCredentials and logout must all use these same four keys.
     */
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_USER = "user_id"
    private const val KEY_EXPIRES = "expires_at"

    private fun prefs(context: Context) =
        context.getSharedPreferences(GOGConstants.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Only the refresh token is checked, because an expired or missing access token can still be
     * renewed by getValidCredentials.
     */
    fun hasStoredCredentials(context: Context): Boolean = !prefs(context).getString(KEY_REFRESH, null).isNullOrEmpty()

    fun isLoggedIn(context: Context): Boolean = hasStoredCredentials(context)

    /** Forgets the account's tokens. */
    fun logout(context: Context) {
        // Removes only the token keys, so other entries in the same preferences file, such as the
        // server override setting, stay.
        prefs(context).edit().remove(KEY_ACCESS).remove(KEY_REFRESH).remove(KEY_USER).remove(KEY_EXPIRES).apply()
    }

    /**
     * Returns null only when no refresh token is stored. A missing access token or user id becomes
     * an empty string, and a missing expiry becomes 0, which getValidCredentials treats as
     * expired.
     */
    fun getStoredCredentials(context: Context): GOGCredentials? {
        val p = prefs(context)
        val refresh = p.getString(KEY_REFRESH, null) ?: return null
        // The `!!` holds because both defaults are non-null.
        return GOGCredentials(p.getString(KEY_ACCESS, "")!!, refresh, p.getString(KEY_USER, "")!!, p.getLong(KEY_EXPIRES, 0L))
    }

    /** Trades the code GOG's login page hands to its redirect for the account's tokens. */
    suspend fun authenticateWithCode(context: Context, code: String): Result<GOGCredentials> =
        requestToken(
            context,
            mapOf(
                "client_id" to GOGConstants.GOG_CLIENT_ID,
                "client_secret" to GOGConstants.GOG_CLIENT_SECRET,
                "grant_type" to "authorization_code",
                "code" to code,
                "redirect_uri" to GOGConstants.GOG_REDIRECT_URI,
            ),
        ).onSuccess { store(context, it) }

    /** The account's credentials, refreshed first when the access token has run out. */
    suspend fun getValidCredentials(context: Context): Result<GOGCredentials> {
        // Fails without any network call when nothing is stored.
        val stored = getStoredCredentials(context) ?: return Result.failure(IllegalStateException("Not signed in to GOG"))
        // Keeps a one-minute margin: a token ending 30 s from now is refreshed, while one ending 5
        // min from now is returned as stored.
        if (stored.expiresAt > System.currentTimeMillis() + 60_000) return Result.success(stored)
        return requestToken(
            context,
            mapOf(
                "client_id" to GOGConstants.GOG_CLIENT_ID,
                "client_secret" to GOGConstants.GOG_CLIENT_SECRET,
                "grant_type" to "refresh_token",
                "refresh_token" to stored.refreshToken,
            ),
        ).onSuccess { store(context, it) }
            // A refresh the server refuses ends the session; one that could not reach it, met a server error
            // (HTTP 5xx) or got a garbled answer keeps it.
            .onFailure { if (it !is java.io.IOException && it !is org.json.JSONException) StoreSessionEventBus.emit(StoreSessionEvent.SessionExpired(Store.GOG)) }
    }

    /** A session of a game's own client, which its cloud storage asks for. */
    suspend fun getGameCredentials(context: Context, clientId: String, clientSecret: String): Result<GOGCredentials> {
        // Refreshes and stores the account first, so the refresh token passed to the game's client
        // is current; a failure here is returned unchanged.
        val account = getValidCredentials(context).getOrElse { return Result.failure(it) }
        // This session is never stored, so each call makes a new token request.
        return requestToken(
            context,
            mapOf(
                "client_id" to clientId,
                "client_secret" to clientSecret,
                "grant_type" to "refresh_token",
                "refresh_token" to account.refreshToken,
                "without_new_session" to "1",
            ),
        )
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so
     * getStoredCredentials sees the new values straight away.
     */
    private fun store(context: Context, credentials: GOGCredentials) {
        prefs(context).edit()
            .putString(KEY_ACCESS, credentials.accessToken)
            .putString(KEY_REFRESH, credentials.refreshToken)
            .putString(KEY_USER, credentials.userId)
            .putLong(KEY_EXPIRES, credentials.expiresAt)
            .apply()
    }

    /**
     * Every token request is a GET to "/token" with its parameters in the query string; any
     * exception is logged and returned as a failure.
     */
    private suspend fun requestToken(context: Context, params: Map<String, String>): Result<GOGCredentials> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The URL goes to the server override when one is set; an invalid override makes
                // toHttpUrl throw, and runCatching catches it.
                val url = GOGConstants.url(context, GOGConstants.GOG_AUTH_URL, "/token").toHttpUrl().newBuilder()
                params.forEach { (k, v) -> url.addQueryParameter(k, v) }
                gogHttpClient.newCall(Request.Builder().url(url.build()).build()).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    // A 5xx status becomes an IOException, which getValidCredentials treats as
                    // transient and which keeps the session. Any other failing status becomes an
                    // IllegalStateException, which ends it. For example, a 400 ends the session,
                    // but a 503 keeps it.
                    if (!response.isSuccessful) {
                        val message = "GOG sign-in failed (HTTP ${response.code})"
                        throw if (response.code >= 500) java.io.IOException(message) else IllegalStateException(message)
                    }
                    // A non-JSON body, or a missing access_token or refresh_token, throws
                    // JSONException, which the caller also treats as transient.
                    val json = JSONObject(body)
                    // expiresAt is an absolute time in ms. For example, expires_in 3600 gives now
                    // + 3_600_000, and a missing expires_in defaults to one hour. A missing
                    // user_id becomes an empty string.
                    GOGCredentials(
                        accessToken = json.getString("access_token"),
                        refreshToken = json.getString("refresh_token"),
                        userId = json.optString("user_id"),
                        expiresAt = System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000,
                    )
                }
            }.onFailure { Timber.tag("GOG").w(it, "[Auth] token request failed") }
        }
}
