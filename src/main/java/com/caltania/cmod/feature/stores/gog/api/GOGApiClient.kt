package com.caltania.cmod.feature.stores.gog.api

import android.content.Context
import com.caltania.cmod.feature.stores.gog.data.GOGGame
import com.caltania.cmod.feature.stores.gog.service.GOGAuthManager
import com.caltania.cmod.feature.stores.gog.service.GOGConstants
import com.caltania.cmod.feature.stores.steam.enums.AppType
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** The HTTP client of every GOG request. */
internal val gogHttpClient: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .build()

/** An answer other than 2xx; [code] 401/403 on the CDN means the secure link expired. */
class GOGHttpException(val code: Int, url: String) : IOException("HTTP $code for $url")

/** GET [url] (with the account's token when [bearer] is given) and return the body's bytes. */
internal suspend fun gogGet(url: String, bearer: String? = null): ByteArray = withContext(Dispatchers.IO) {
    val request = Request.Builder().url(url).apply { bearer?.let { header("Authorization", "Bearer $it") } }.build()
    gogHttpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw GOGHttpException(response.code, url)
        response.body?.bytes() ?: ByteArray(0)
    }
}

/** GOG's library, product and content-system endpoints. */
class GOGApiClient(private val context: Context, private val parser: GOGManifestParser) {
    private suspend fun token(): String = GOGAuthManager.getValidCredentials(context).getOrThrow().accessToken

    /** The product ids the signed-in account owns, games and DLCs alike. */
    suspend fun getOwnedProductIds(): Result<List<String>> = runCatching {
        val url = GOGConstants.url(context, GOGConstants.GOG_EMBED_URL, "/user/data/games")
        val owned = JSONObject(String(gogGet(url, token()))).getJSONArray("owned")
        (0 until owned.length()).map { owned.get(it).toString() }
    }

    /** The builds of a product for [platform], newest first. */
    suspend fun getBuilds(productId: String, generation: Int = 2, platform: String = "windows"): Result<List<GOGBuild>> =
        runCatching {
            val url = GOGConstants.url(
                context,
                GOGConstants.GOG_CONTENT_SYSTEM_URL,
                "/products/$productId/os/$platform/builds?generation=$generation",
            )
            parser.parseBuilds(productId, JSONObject(String(gogGet(url, token()))))
        }

    suspend fun getBuildManifest(build: GOGBuild): Result<GOGManifestMeta> = runCatching {
        parser.parseBuildManifest(gogGet(GOGConstants.rewrite(context, build.link)))
    }

    /** A Gen2 depot manifest by its hash. */
    suspend fun fetchDepotManifest(manifest: String): Result<DepotManifest> = runCatching {
        parser.parseDepotManifest(gogGet(GOGConstants.url(context, GOGConstants.GOG_CDN_URL, "/content-system/v2/meta/${hashPath(manifest)}")))
    }

    /** A depot manifest of the redistributables' store. */
    suspend fun fetchDependencyManifest(manifest: String): Result<DepotManifest> = runCatching {
        parser.parseDepotManifest(gogGet(GOGConstants.url(context, GOGConstants.GOG_CDN_URL, "/content-system/v2/dependencies/meta/${hashPath(manifest)}")))
    }

    /** The list of every redistributable GOG offers. */
    suspend fun getDependencyRepository(): Result<GOGDependencyManifestMeta> = runCatching {
        val url = GOGConstants.url(context, GOGConstants.GOG_CONTENT_SYSTEM_URL, "/dependencies/repository?generation=2")
        val manifestUrl = JSONObject(String(gogGet(url))).getString("repository_manifest")
        GOGDependencyManifestMeta.fromJson(JSONObject(parser.decompress(gogGet(GOGConstants.rewrite(context, manifestUrl)))))
    }

    /** Unsigned CDN URLs for the redistributables' store. */
    suspend fun getDependencyLink(): Result<SecureLinksResponse> = runCatching {
        val url = GOGConstants.url(context, GOGConstants.GOG_CONTENT_SYSTEM_URL, "/open_link?generation=2&_version=2&path=/dependencies/store/")
        val links = SecureLinksResponse.fromJson(JSONObject(String(gogGet(url))))
        links.copy(urls = links.urls.map { GOGConstants.rewrite(context, it) })
    }

    /** A Gen1 depot manifest, as its JSON text. */
    suspend fun fetchDepotManifestV1(productId: String, platform: String, timestamp: String, manifest: String): Result<String> =
        runCatching {
            String(gogGet(GOGConstants.url(context, GOGConstants.GOG_CDN_URL, "/content-system/v1/manifests/$productId/$platform/$timestamp/$manifest")))
        }

    /** Signed CDN URLs for the files of [productId] under [path]. */
    suspend fun getSecureLink(productId: String, path: String, generation: Int): Result<SecureLinksResponse> = runCatching {
        val url = GOGConstants.url(
            context,
            GOGConstants.GOG_CONTENT_SYSTEM_URL,
            "/products/$productId/secure_link?generation=$generation&_version=2&path=$path",
        )
        val links = SecureLinksResponse.fromJson(JSONObject(String(gogGet(url, token()))))
        links.copy(urls = links.urls.map { GOGConstants.rewrite(context, it) })
    }

    companion object {
        /** The CDN path of a content hash: "ab/cd/abcd...". */
        fun hashPath(hash: String): String = "${hash.substring(0, 2)}/${hash.substring(2, 4)}/$hash"

        /** A product's store entry as a library row; null when GOG does not know it. */
        suspend fun getGameById(context: Context, productId: String, expand: List<String>): Result<GOGGame?> = runCatching {
            val url = GOGConstants.url(context, GOGConstants.GOG_API_URL, "/products/$productId?expand=${expand.joinToString(",")}")
            val json = try {
                JSONObject(String(gogGet(url)))
            } catch (e: GOGHttpException) {
                if (e.code == 404) return@runCatching null else throw e
            }
            val images = json.optJSONObject("images")
            fun image(key: String) = images?.optString(key).orEmpty().let { if (it.startsWith("//")) "https:$it" else it }
            val installers = json.optJSONObject("downloads")?.optJSONArray("installers")
            val downloadSize = (0 until (installers?.length() ?: 0))
                .map { installers!!.getJSONObject(it) }
                .filter { it.optString("os") == "windows" }
                .maxOfOrNull { it.optLong("total_size") } ?: 0L
            GOGGame(
                id = json.get("id").toString(),
                title = json.optString("title"),
                slug = json.optString("slug"),
                downloadSize = downloadSize,
                imageUrl = image("logo2x").ifEmpty { image("logo") },
                heroImageUrl = image("background"),
                iconUrl = image("icon"),
                description = json.optJSONObject("description")?.optString("full").orEmpty(),
                releaseDate = json.optString("release_date"),
                developer = json.optString("developer"),
                publisher = json.optString("publisher"),
                type = if (json.optString("game_type") == "dlc") AppType.dlc else AppType.game,
            )
        }
    }
}
