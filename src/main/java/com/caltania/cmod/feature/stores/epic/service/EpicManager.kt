/*
 * Keeps the local Epic library and fetches build manifests. refreshLibrary pages through the
 * account's owned items, asks the catalog about each and inserts one EpicGame row per item,
 * keeping the row id and local play and install state of a game already stored. Every read or
 * write of a game here also passes it to EpicService.cacheGame, so the cache follows the database.
 * fetchManifest asks the launcher for the live build, downloads the first manifest URI that
 * answers and reports the folders of all listed URIs as CDN bases. The installed build's manifest
 * bytes are kept as one file per appName under the app's files folder.
 */
package com.caltania.cmod.feature.stores.epic.service

import android.content.Context
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.db.dao.EpicGameDao
import com.caltania.cmod.feature.stores.epic.service.manifest.EpicManifest
import java.io.File
import java.net.URLEncoder
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/** The Epic library: syncs it from the account into the database and fetches the build manifests. */
class EpicManager @Inject constructor(
    private val epicGameDao: EpicGameDao,
    private val context: Context,
) {
    /** A CDN base under which a build's chunk paths resolve. */
    data class CdnUrl(val baseUrl: String)

    /**
     * Installed bytes of all files and download bytes of all chunks.
     */
    data class ManifestSizes(val installSize: Long, val downloadSize: Long)

    /** A fetched manifest with its raw bytes, the CDNs of its chunks and its build version. */
    class ManifestResult(val manifest: EpicManifest, val bytes: ByteArray, val cdnUrls: List<CdnUrl>, val buildVersion: String)

    /**
     * Caches the row on every read.
     */
    suspend fun getGameById(appId: Int): EpicGame? = epicGameDao.getById(appId)?.also { EpicService.cacheGame(it) }

    suspend fun updateGame(game: EpicGame) {
        // The cache is only updated after the database write returned.
        epicGameDao.update(game)
        EpicService.cacheGame(game)
    }

    suspend fun getAllGames(): List<EpicGame> = epicGameDao.getAll().onEach { EpicService.cacheGame(it) }

    /** The DLCs of [appId] in the library (games whose base game is its appName). */
    suspend fun getDLCForGame(appId: Int): List<EpicGame> {
        // An unknown game has no DLCs; DLCs are matched by the base game's appName, not its row
        // id.
        val game = getGameById(appId) ?: return emptyList()
        // Loads the whole library on each call.
        return getAllGames().filter { it.isDLC && it.baseGameAppName == game.appName }
    }

    /**
     * Blocking GET with the bearer token; a non-2xx reply throws and an empty body gives "".
     */
    private fun get(url: String, accessToken: String): String {
        val request = Request.Builder().url(url).header("Authorization", "bearer $accessToken").build()
        return httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("HTTP ${response.code} for $url")
            response.body?.string().orEmpty()
        }
    }

    /**
     * Reads the owned items of the account (page by page) and their catalog entries, and stores
     * them; a game already stored keeps its row id and install state. Returns the number of items.
     */
    suspend fun refreshLibrary(): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            // Without stored credentials the refresh fails before any request.
            val token = EpicAuthManager.getStoredCredentials(context).getOrThrow().accessToken
            val records = mutableListOf<JSONObject>()
            var cursor: String? = null
            // The first page goes without a cursor; each later page uses the URL-encoded
            // nextCursor of the one before, and a missing or empty nextCursor ends the loop.
            do {
                val query = "includeMetadata=true" + (cursor?.let { "&cursor=" + URLEncoder.encode(it, "UTF-8") } ?: "")
                val page = JSONObject(get(EpicConstants.url(EpicConstants.LIBRARY_HOST, "/library/api/public/items?$query"), token))
                page.optJSONArray("records")?.let { a -> for (i in 0 until a.length()) records += a.getJSONObject(i) }
                cursor = page.optJSONObject("responseMetadata")?.optString("nextCursor")?.ifEmpty { null }
            } while (cursor != null)

            // Catalog id to appName over all owned items, used to name a DLC's base game; a base
            // game not owned gives an empty baseGameAppName, and a repeated catalog id keeps its
            // last appName.
            val appNameByCatalogId = records.associate { it.getString("catalogItemId") to it.getString("appName") }
            // Stored rows by appName, whose local state survives the refresh.
            val existing = getAllGames().associateBy { it.appName }
            for (record in records) {
                val namespace = record.getString("namespace")
                val catalogId = record.getString("catalogItemId")
                val appName = record.getString("appName")
                // One catalog request per owned item, with DLC and main game details included.
                val path = "/catalog/api/shared/namespace/$namespace/bulk/items?id=$catalogId&includeDLCDetails=true&includeMainGameDetails=true"
                // The reply is keyed by catalog id; a missing key throws and ends the refresh,
                // with rows already inserted kept.
                val item = JSONObject(get(EpicConstants.url(EpicConstants.CATALOG_HOST, path), token)).getJSONObject(catalogId)
                val images = item.optJSONArray("keyImages") ?: JSONArray()
                // URL of the first key image of the given type, or "" when there is none.
                fun image(type: String): String =
                    (0 until images.length()).map { images.getJSONObject(it) }.firstOrNull { it.optString("type") == type }?.optString("url").orEmpty()
                val attributes = item.optJSONObject("customAttributes") ?: JSONObject()
                // Custom attributes hold objects with a "value"; a missing one reads as "".
                fun attribute(key: String): String = attributes.optJSONObject(key)?.optString("value").orEmpty()
                // An item naming a main game is stored as a DLC of it.
                val mainGameId = item.optJSONObject("mainGameItem")?.optString("id").orEmpty()
                val old = existing[appName]
                // Catalog data is taken fresh, while id, install state, path, sizes, version and
                // play stats come from the stored row or start at zero or empty.
                val game = EpicGame(
                    id = old?.id ?: 0,
                    catalogId = catalogId,
                    appName = appName,
                    title = item.optString("title", appName),
                    namespace = namespace,
                    developer = item.optString("developer"),
                    publisher = attribute("PublisherName"),
                    isInstalled = old?.isInstalled ?: false,
                    installPath = old?.installPath ?: "",
                    version = old?.version ?: "",
                    installSize = old?.installSize ?: 0L,
                    downloadSize = old?.downloadSize ?: 0L,
                    artCover = image("DieselGameBox"),
                    artSquare = image("DieselGameBoxTall"),
                    artLogo = image("DieselGameBoxLogo"),
                    artPortrait = image("DieselGameBoxTall"),
                    canRunOffline = attribute("CanRunOffline") == "true",
                    cloudSaveEnabled = attribute("CloudSaveFolder").isNotEmpty(),
                    saveFolder = attribute("CloudSaveFolder"),
                    isDLC = mainGameId.isNotEmpty(),
                    baseGameAppName = appNameByCatalogId[mainGameId].orEmpty(),
                    description = item.optString("description"),
                    releaseDate = item.optString("releaseDate"),
                    lastPlayed = old?.lastPlayed ?: 0L,
                    playTime = old?.playTime ?: 0L,
                )
                // Id 0 marks a new row; the cache gets the id the insert returned so both agree.
                val id = epicGameDao.insert(game).toInt()
                EpicService.cacheGame(game.copy(id = id))
            }
            // Counts every owned record, DLCs included.
            records.size
        }.onFailure { Timber.tag("Epic").e(it, "Epic library sync failed") }
    }

    /** Fetches the live build's manifest of [game]; the manifest's folder is the chunks' CDN base. */
    suspend fun fetchManifest(game: EpicGame): Result<ManifestResult> = withContext(Dispatchers.IO) {
        runCatching {
            val token = EpicAuthManager.getStoredCredentials(context).getOrThrow().accessToken
            // Asks for the Windows build under the Live label.
            val path = "/launcher/api/public/assets/v2/platform/Windows/namespace/${game.namespace}" +
                "/catalogItem/${game.catalogId}/app/${game.appName}/label/Live"
            // Only the first element is used.
            val element = JSONObject(get(EpicConstants.url(EpicConstants.LAUNCHER_HOST, path), token))
                .getJSONArray("elements").getJSONObject(0)
            val manifests = element.getJSONArray("manifests")
            // Pairs each manifest URI with its query parameters joined unencoded: [{name: a,
            // value: 1}, {name: b, value: 2}] gives "a=1&b=2".
            val uris = (0 until manifests.length()).map { i ->
                val m = manifests.getJSONObject(i)
                val params = m.optJSONArray("queryParams") ?: JSONArray()
                val query = (0 until params.length()).joinToString("&") {
                    val p = params.getJSONObject(it)
                    p.getString("name") + "=" + p.getString("value")
                }
                m.getString("uri") to query
            }
            var lastError: Exception? = null
            // URIs are tried in listed order; the first that downloads and parses wins, and a
            // failure moves on to the next.
            for ((uri, query) in uris) {
                try {
                    // The access token is not sent to the manifest host.
                    val bytes = httpClient.newCall(Request.Builder().url(if (query.isEmpty()) uri else "$uri?$query").build()).execute().use { r ->
                        if (!r.isSuccessful) throw Exception("HTTP ${r.code} for manifest $uri")
                        r.body!!.bytes()
                    }
                    return@runCatching ManifestResult(
                        EpicManifest.parse(bytes),
                        bytes,
                        uris.map { CdnUrl(it.first.substringBeforeLast('/')) },
                        element.getString("buildVersion"),
                    )
                } catch (e: Exception) {
                    lastError = e
                }
            }
            // When every URI failed the last error is rethrown; an empty list gives the generic
            // message.
            throw lastError ?: Exception("No manifest for ${game.appName}")
        }.onFailure { Timber.tag("Epic").e(it, "Failed to fetch manifest of ${game.appName}") }
    }

    /**
     * One manifest per appName, in app-private storage.
     */
    private fun installedManifestFile(game: EpicGame) = File(context.filesDir, "epic/manifests/${game.appName}.manifest")

    /** The manifest of the build now installed, kept at install time. */
    fun loadInstalledManifest(game: EpicGame): EpicManifest? =
        installedManifestFile(game).takeIf { it.isFile }?.let { runCatching { EpicManifest.parse(it.readBytes()) }.getOrNull() }

    /**
     * Creates the folder if needed and replaces any earlier manifest.
     */
    fun saveInstalledManifest(game: EpicGame, bytes: ByteArray) {
        installedManifestFile(game).apply { parentFile?.mkdirs() }.writeBytes(bytes)
    }

    /**
     * A missing file is not an error.
     */
    fun deleteInstalledManifest(game: EpicGame) {
        installedManifestFile(game).delete()
    }

    /** Install size (all files) and download size (all chunks) of the live build; zeros on failure. */
    suspend fun fetchManifestSizes(game: EpicGame): ManifestSizes {
        // A failed fetch gives zeros, the same as an empty build.
        val manifest = fetchManifest(game).getOrNull()?.manifest ?: return ManifestSizes(0L, 0L)
        return ManifestSizes(
            manifest.fileManifestList.elements.sumOf { it.fileSize },
            manifest.chunkDataList.elements.sumOf { it.fileSize },
        )
    }
}
