/*
 * Everything is answered over plain HTTP on a loopback port picked at start, unlike Epic's HTTPS
 * services; tokens and built manifests live only in this object's memory, so they are gone once it
 * is dropped, and files are read from the folder on each request.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.feature.stores.epic.service.manifest.BinaryManifest
import com.caltania.cmod.feature.stores.epic.service.manifest.ChunkFile
import com.caltania.cmod.feature.stores.epic.service.manifest.ChunkInfo
import com.caltania.cmod.feature.stores.epic.service.manifest.ChunkPart
import com.caltania.cmod.feature.stores.epic.service.manifest.FileManifest
import com.caltania.cmod.feature.stores.epic.service.manifest.ManifestMeta
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for Epic's servers (account, library, catalog, launcher, CDN and cloud save storage),
 * served on 127.0.0.1 from a folder of this machine:
 *
 * - `account.json`: `accountId`, `displayName`, `authorizationCode`, optional `expiresIn` (s).
 * - `library/<appName>/item.json`: `namespace`, `catalogItemId`, `title`, optional `developer`,
 *   `mainGameItem` (catalog id of the base game, for a DLC) and `cloudSaveFolder`.
 * - `library/<appName>/builds/<version>/...`: the files of each build; `library/<appName>/live`
 *   names the live build (else the last version by name).
 * - `saves/<accountId>/<appName>/...`: the cloud save files.
 *
 * Manifests are built from a build's files, cut into chunks of [chunkSize] bytes; the CDN serves
 * those chunks in the stored chunk format, an app's chunks of every build from each build's folder
 * (as Epic's CDN keeps them in one). Point the app at it with PrefManager.epicApiBaseUrl.
 */
class EpicStubServer(private val root: File, private val chunkSize: Int = 1024 * 1024) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val accessTokens = ConcurrentHashMap<String, Long>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()

    private class Build(val manifest: ByteArray, val chunks: Map<String, ByteArray>)

    private val builds = ConcurrentHashMap<String, Build>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                // Any exception becomes a 500 whose body is the bare exception message as plain
                // text, not the JSON error object with an errorCode that Epic's services send.
                respond(exchange, 500, (e.message ?: "error").toByteArray())
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun account() = JSONObject(File(root, "account.json").readText())

    private fun respond(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        exchange.close()
    }

    private fun json(exchange: HttpExchange, value: Any) = respond(exchange, 200, value.toString().toByteArray())

    private fun authorized(exchange: HttpExchange): Boolean {
        val token = exchange.requestHeaders.getFirst("Authorization")?.substringAfter(' ') ?: return false
        return (accessTokens[token] ?: return false) > System.currentTimeMillis()
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val parts = path.trim('/').split('/')
        when {
            path == "/account/api/oauth/token" -> token(exchange)
            path.startsWith("/cdn/") -> cdn(exchange, parts)
            path.startsWith("/cloud/") -> cloudFile(exchange, File(root, "saves/" + parts.drop(1).joinToString("/")))
            !authorized(exchange) -> respond(exchange, 401, ByteArray(0))
            path == "/library/api/public/items" -> library(exchange)
            path.startsWith("/catalog/api/shared/namespace/") -> catalog(exchange)
            path.startsWith("/launcher/api/public/assets/") -> json(exchange, launcher(parts[parts.indexOf("app") + 1]))
            path.startsWith("/api/v1/access/egstore/savesync/") -> saves(exchange, parts[5], parts[6])
            else -> respond(exchange, 404, ByteArray(0))
        }
    }

    private fun token(exchange: HttpExchange) {
        val form = String(exchange.requestBody.readBytes()).split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val account = account()
        val valid = when (form["grant_type"]) {
            "authorization_code" -> form["code"] == account.getString("authorizationCode")
            "refresh_token" -> refreshTokens.remove(form["refresh_token"])
            else -> false
        }
        if (!valid) return respond(exchange, 400, """{"errorCode":"errors.com.epicgames.account.oauth.authorization_code_not_found"}""".toByteArray())
        val expiresIn = account.optLong("expiresIn", 7200L)
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = System.currentTimeMillis() + expiresIn * 1000L
        refreshTokens += refresh
        json(
            exchange,
            JSONObject().put("access_token", access).put("refresh_token", refresh).put("expires_in", expiresIn)
                .put("account_id", account.getString("accountId")).put("displayName", account.optString("displayName")),
        )
    }

    private fun items(): List<Pair<String, JSONObject>> =
        File(root, "library").listFiles { f -> File(f, "item.json").isFile }.orEmpty().sortedBy { it.name }
            .map { it.name to JSONObject(File(it, "item.json").readText()) }

    private fun library(exchange: HttpExchange) {
        // Pages here are fixed at two records, and the cursor is simply the start index as a
        // string, whereas Epic's library hands out an opaque cursor. For example, five items give
        // cursors "2", "4", then "" after the last page.
        val pageSize = 2
        val start = query(exchange)["cursor"]?.toIntOrNull() ?: 0
        val all = items()
        val records = JSONArray()
        all.drop(start).take(pageSize).forEach { (appName, item) ->
            records.put(JSONObject().put("appName", appName).put("namespace", item.getString("namespace")).put("catalogItemId", item.getString("catalogItemId")))
        }
        val next = if (start + pageSize < all.size) (start + pageSize).toString() else ""
        json(exchange, JSONObject().put("records", records).put("responseMetadata", JSONObject().put("nextCursor", next)))
    }

    private fun catalog(exchange: HttpExchange) {
        val id = query(exchange)["id"]
        val item = items().map { it.second }.firstOrNull { it.getString("catalogItemId") == id } ?: return respond(exchange, 404, ByteArray(0))
        val entry = JSONObject().put("id", id).put("title", item.getString("title")).put("developer", item.optString("developer"))
            .put("keyImages", JSONArray().put(JSONObject().put("type", "DieselGameBoxTall").put("url", "$baseUrl/images/$id.png")))
        item.optString("cloudSaveFolder").takeIf { it.isNotEmpty() }?.let {
            entry.put("customAttributes", JSONObject().put("CloudSaveFolder", JSONObject().put("type", "STRING").put("value", it)))
        }
        item.optString("mainGameItem").takeIf { it.isNotEmpty() }?.let { entry.put("mainGameItem", JSONObject().put("id", it)) }
        json(exchange, JSONObject().put(id, entry))
    }

    private fun liveBuild(appName: String): String {
        val dir = File(root, "library/$appName")
        return File(dir, "live").takeIf { it.isFile }?.readText()?.trim()
            ?: File(dir, "builds").list().orEmpty().sorted().last()
    }

    private fun launcher(appName: String): JSONObject {
        val version = liveBuild(appName)
        val manifest = JSONObject().put("uri", "$baseUrl/cdn/$appName/$version/$appName.manifest").put("queryParams", JSONArray())
        val element = JSONObject().put("appName", appName).put("labelName", "Live").put("buildVersion", version)
            .put("manifests", JSONArray().put(manifest))
        return JSONObject().put("elements", JSONArray().put(element))
    }

    private fun build(appName: String, version: String): Build =
        builds.getOrPut("$appName/$version") {
            buildManifest(appName, File(root, "library/$appName/builds/$version"))
        }

    private fun cdn(exchange: HttpExchange, parts: List<String>) {
        val build = build(parts[1], parts[2])
        if (parts[3].endsWith(".manifest")) return respond(exchange, 200, build.manifest)
        val path = parts.drop(3).joinToString("/")
        val chunk = build.chunks[path]
            ?: File(root, "library/${parts[1]}/builds").list().orEmpty()
                .firstNotNullOfOrNull { build(parts[1], it).chunks[path] }
            ?: return respond(exchange, 404, ByteArray(0))
        respond(exchange, 200, chunk)
    }

    /** Cuts the build's files, in name order, into one stream of chunks and lists them in a manifest. */
    private fun buildManifest(appName: String, dir: File): Build {
        val manifest = BinaryManifest()
        manifest.meta = ManifestMeta(appName = appName, buildVersion = dir.name)
        val chunks = mutableMapOf<String, ByteArray>()
        val pending = ByteArrayOutputStream()
        val pendingParts = mutableListOf<Pair<FileManifest, Int>>()
        val files = dir.walkTopDown().filter { it.isFile }.sortedBy { it.relativeTo(dir).invariantSeparatorsPath }.toList()
        fun flush() {
            if (pending.size() == 0) return
            val data = pending.toByteArray()
            val sha = MessageDigest.getInstance("SHA-1").digest(data)
            val guid = IntArray(4) { ByteBuffer.wrap(sha, it * 4, 4).getInt() }
            val hash = ByteBuffer.wrap(sha, 12, 8).getLong()
            val stored = ChunkFile.encode(guid, hash, data)
            val chunk = ChunkInfo(guid, hash, sha, Math.floorMod(hash, 100L).toInt(), data.size.toLong(), stored.size.toLong())
            if (manifest.chunkDataList.elements.none { it.guidStr == chunk.guidStr }) manifest.chunkDataList.elements += chunk
            chunks[chunk.getPath(manifest.chunkDir)] = stored
            var offset = 0
            for ((fm, size) in pendingParts) {
                fm.chunkParts += ChunkPart(guid, offset, size, fm.fileSize)
                fm.fileSize += size
                offset += size
            }
            pending.reset()
            pendingParts.clear()
        }
        for (file in files) {
            val fm = FileManifest().apply { filename = file.relativeTo(dir).invariantSeparatorsPath }
            val data = file.readBytes()
            fm.hash = MessageDigest.getInstance("SHA-1").digest(data)
            manifest.fileManifestList.elements += fm
            var pos = 0
            while (pos < data.size) {
                val n = minOf(chunkSize - pending.size(), data.size - pos)
                pending.write(data, pos, n)
                pendingParts += fm to n
                pos += n
                if (pending.size() == chunkSize) flush()
            }
        }
        flush()
        return Build(manifest.serialize(), chunks)
    }

    private fun saves(exchange: HttpExchange, accountId: String, appName: String) {
        val dir = File(root, "saves/$accountId/$appName")
        val link = { name: String -> "$baseUrl/cloud/$accountId/$appName/$name" }
        val files = JSONObject()
        if (exchange.requestMethod == "POST") {
            val names = JSONObject(String(exchange.requestBody.readBytes())).getJSONArray("files")
            for (i in 0 until names.length()) files.put(names.getString(i), JSONObject().put("writeLink", link(names.getString(i))))
        } else {
            dir.walkTopDown().filter { it.isFile }.forEach { f ->
                val name = f.relativeTo(dir).invariantSeparatorsPath
                val sha = MessageDigest.getInstance("SHA-1").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
                files.put(name, JSONObject().put("readLink", link(name)).put("hash", sha).put("lastModified", Instant.ofEpochMilli(f.lastModified()).toString()))
            }
        }
        json(exchange, JSONObject().put("files", files))
    }

    private fun cloudFile(exchange: HttpExchange, file: File) {
        if (exchange.requestMethod == "PUT") {
            file.parentFile?.mkdirs()
            file.writeBytes(exchange.requestBody.readBytes())
            respond(exchange, 200, ByteArray(0))
        } else if (file.isFile) {
            respond(exchange, 200, file.readBytes())
        } else {
            respond(exchange, 404, ByteArray(0))
        }
    }
}
