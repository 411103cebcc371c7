/*
 * Fills the service's local persona for the signed-in Steam user from one of two sources, then
 * announces it. First, a non-empty name from WnSteamBootstrap wins: the method sets name and
 * state, saves the name, emits PersonaStateReceived and stops. Otherwise it fetches a JSON persona
 * through SteamService.withWnSession and merges it into _localPersona. It then saves the name and
 * avatar hash, emits the same event, and pushes the name, the state and the decoded avatar bytes
 * back into WnLibSteamClient.
 */
package com.caltania.cmod.feature.stores.steam.service

import com.caltania.cmod.app.PluviaApp
import com.caltania.cmod.feature.stores.steam.enums.EPersonaState
import com.caltania.cmod.feature.stores.steam.events.SteamEvent
import com.caltania.cmod.feature.stores.steam.utils.PrefManager
import com.caltania.cmod.feature.stores.steam.wnsteam.AvatarFetcher
import com.caltania.cmod.feature.stores.steam.wnsteam.WnLibSteamClient
import com.caltania.cmod.feature.stores.steam.wnsteam.WnSteamBootstrap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import timber.log.Timber

internal class RequestUserPersonaLambda {
    suspend fun CoroutineScope.requestUserPersona() {
        val svc = SteamService.instance ?: return
        WnSteamBootstrap.personaName()?.takeIf { it.isNotEmpty() }?.let { name ->
            val state = WnSteamBootstrap.personaState()
            // A state number that EPersonaState.from cannot map becomes Offline instead of keeping
            // the old state.
            svc._localPersona.update {
                it.copy(
                    name = name,
                    state = EPersonaState.from(state) ?: EPersonaState.Offline,
                )
            }
            PrefManager.steamUserName = name
            PluviaApp.events.emit(SteamEvent.PersonaStateReceived(svc.localPersona.value))
            Timber.i("user persona via libsteamclient.so: name='$name' state=$state")
            return
        }
        Timber.d("libsteamclient.so persona empty; falling through to wn-session")
        // A null result from the session call ends the method with no change and no event.
        val json = SteamService.withWnSession { requestUserPersonaJson(it) } ?: return
        try {
            val root = JSONObject(json)
            val avatarHash = root.optString("avatarHash")
            val playerName = root.optString("playerName")
            val gameAppId = root.optInt("gameAppId")

            // An empty name or avatar hash keeps the previous value, but state and gameAppId are
            // always overwritten. The game name comes from the local app table first and the JSON
            // second.
            svc._localPersona.update {
                it.copy(
                    name = playerName.ifEmpty { it.name },
                    state = EPersonaState.from(root.optInt("personaState")) ?: EPersonaState.Offline,
                    avatarHash = avatarHash.ifEmpty { it.avatarHash },
                    gameAppId = gameAppId,
                    gameName = svc.appDao.findApp(gameAppId)?.name
                        ?: root.optString("gameName"),
                )
            }

            // Only non-empty values are saved, so a sparse reply cannot wipe stored ones.
            if (avatarHash.isNotEmpty()) {
                PrefManager.steamUserAvatarHash = avatarHash
            }
            if (playerName.isNotEmpty()) {
                PrefManager.steamUserName = playerName
            }
            PluviaApp.events.emit(SteamEvent.PersonaStateReceived(svc.localPersona.value))
            Timber.i("user persona via wn-steam-client: name='$playerName'")
            if (playerName.isNotEmpty()) {
                WnLibSteamClient.setPersonaName(playerName)
            }
            WnLibSteamClient.setPersonaState(root.optInt("personaState"))
            // A hash of odd length cannot be split into digit pairs, so it is skipped.
            if (avatarHash.isNotEmpty() && avatarHash.length % 2 == 0) {
                // With no session, or a zero steam id, the native avatar update is skipped.
                val selfSid = SteamService.withWnSession { it.steamId } ?: 0L
                if (selfSid != 0L) {
                    // Decode the hex avatar hash into raw bytes; give up on any non-hex digit.
                    val bytes = ByteArray(avatarHash.length / 2)
                    var ok = true
                    for (k in bytes.indices) {
                        val hi = Character.digit(avatarHash[k * 2], 16)
                        val lo = Character.digit(avatarHash[k * 2 + 1], 16)
                        if (hi < 0 || lo < 0) {
                            ok = false
                            break
                        }
                        // Each digit pair makes one byte; for example, "a3" gives 10 shl 4 or 3 =
                        // 163, which is stored as -93.
                        bytes[k] = (hi shl 4 or lo).toByte()
                    }
                    if (ok) {
                        WnLibSteamClient.setFriendAvatarHash(selfSid, bytes)
                        AvatarFetcher.enqueueAllTiers(selfSid, avatarHash)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception is logged and swallowed, including one from malformed JSON; steps
            // already done before it are not rolled back.
            Timber.w(e, "requestUserPersona: persona parse failed")
        }
    }
}
