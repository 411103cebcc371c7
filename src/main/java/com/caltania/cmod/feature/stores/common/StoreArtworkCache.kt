package com.caltania.cmod.feature.stores.common

import android.content.Context
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/**
 * Store artwork kept on disk under files/store_artwork/<store>/<game id>/<slot>: the library
 * shows a cached file when there is one and the store's URL otherwise.
 */
object StoreArtworkCache {
    /** One artwork image of a store game: its [slot] (hero, header, capsule, icon) and where it comes from. */
    data class ArtworkRef(val store: String, val gameId: String, val slot: String, val url: String)

    private val client by lazy { OkHttpClient() }

    private const val STEAM_ASSETS = "https://shared.steamstatic.com/store_item_assets/steam/apps/"

    private fun dir(context: Context, store: String, gameId: String) = File(context.filesDir, "store_artwork/$store/$gameId")

    fun file(context: Context, ref: ArtworkRef): File = File(dir(context, ref.store, ref.gameId), ref.slot)

    /** The cached file of [ref] when it is on disk, else its URL (null when it has none). */
    fun imageModel(context: Context, ref: ArtworkRef): Any? =
        file(context, ref).takeIf { it.isFile && it.length() > 0 } ?: ref.url.ifBlank { null }

    fun steamRef(app: SteamApp, slot: String, url: String?): ArtworkRef =
        ArtworkRef("steam", app.id.toString(), slot, url ?: STEAM_ASSETS + app.id + "/" + steamFileName(slot))

    private fun steamFileName(slot: String) = when (slot) {
        "hero" -> "library_hero.jpg"
        "capsule" -> "library_600x900.jpg"
        else -> "header.jpg"
    }

    fun gogHeroRef(game: GOGGame): ArtworkRef = ArtworkRef("gog", game.id, "hero", game.heroImageUrl.ifBlank { game.imageUrl })

    fun epicHeroRef(game: EpicGame): ArtworkRef = ArtworkRef("epic", game.id.toString(), "hero", game.primaryImageUrl.orEmpty())

    /** The wide backdrop of a library entry; null for custom games. */
    fun heroRef(app: SteamApp, gogGame: GOGGame?, epicGame: EpicGame?): ArtworkRef? = when {
        gogGame != null -> gogHeroRef(gogGame)
        epicGame != null -> epicHeroRef(epicGame)
        app.id > 0 && app.id < 2_000_000_000 -> steamRef(app, "hero", app.getHeroUrl())
        else -> null
    }

    /** The card image of a library entry: a portrait capsule for carousel cards, else the wide header. */
    fun primaryRef(app: SteamApp, gogGame: GOGGame?, epicGame: EpicGame?, portrait: Boolean, wide: Boolean): ArtworkRef? = when {
        gogGame != null -> ArtworkRef("gog", gogGame.id, "header", gogGame.imageUrl)
        epicGame != null -> ArtworkRef("epic", epicGame.id.toString(), "header", epicGame.primaryImageUrl.orEmpty())
        app.id > 0 && app.id < 2_000_000_000 -> steamRef(app, if (portrait && !wide) "capsule" else "header", null)
        else -> null
    }

    /** Every slot the library draws for an entry. */
    fun libraryRefs(app: SteamApp, gogGame: GOGGame?, epicGame: EpicGame?): List<ArtworkRef> =
        listOfNotNull(
            heroRef(app, gogGame, epicGame),
            primaryRef(app, gogGame, epicGame, portrait = false, wide = true),
            primaryRef(app, gogGame, epicGame, portrait = true, wide = false),
        ).filter { it.url.isNotBlank() }.distinct()

    /** Downloads each ref not yet on disk; true when at least one new file was stored. */
    fun cacheAll(context: Context, refs: List<ArtworkRef>): Boolean {
        var cached = false
        for (ref in refs) {
            val target = file(context, ref)
            if (target.isFile || ref.url.isBlank()) continue
            try {
                client.newCall(Request.Builder().url(ref.url).build()).execute().use { response ->
                    val body = response.body
                    if (response.isSuccessful && body != null) {
                        target.parentFile?.mkdirs()
                        val part = File(target.path + ".part")
                        part.outputStream().use { body.byteStream().copyTo(it) }
                        cached = part.renameTo(target) || cached
                    }
                }
            } catch (e: Exception) {
                Timber.w(e, "Artwork %s not cached", ref.url)
            }
        }
        return cached
    }

    /** Removes the cached [slots] of one game; true when a file was deleted. */
    fun deleteSlots(context: Context, store: String, gameId: String, slots: Set<String>): Boolean =
        slots.map { File(dir(context, store, gameId), it) }.filter { it.isFile }.map { it.delete() }.any { it }
}
