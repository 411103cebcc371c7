// Stand-in for GOG's servers (auth, embed, api, content-system, CDN, remote-config, cloud storage),
// which cannot be reached from here. It answers on 127.0.0.1 for every host from a folder on this
// machine: a request for https://<host>/<path> (through the GOGConstants server setting) is read
// from <root>/<host>/<path>, query left aside, a byte range when one is asked. The token endpoint
// trades sign-in codes kept in <root>/auth.gog.com/codes/<code> (holding the user id) for sessions
// it keeps in the folder, and the cloud storage lists, stores and removes files under
// <root>/cloudstorage.gog.com.
package com.caltania.cmod.feature.stores.gog.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class GOGLocalServer(private val root: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The value for the GOGConstants server setting. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): GOGLocalServer {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = URLDecoder.decode(exchange.requestURI.rawPath, "UTF-8").trimStart('/')
        if (path.split('/').any { it == ".." }) return send(exchange, 400, ByteArray(0))
        when {
            path == "auth.gog.com/token" -> token(exchange)
            path.startsWith("cloudstorage.gog.com/") -> cloud(exchange, File(root, path))
            else -> {
                val file = File(root, path)
                val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
                when {
                    !file.isFile -> send(exchange, 404, ByteArray(0))
                    range == null -> send(exchange, 200, file.readBytes())
                    else -> send(exchange, 206, file.readBytes().copyOfRange(range[0].toInt(), range[1].toInt() + 1))
                }
            }
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun token(exchange: HttpExchange) {
        val params = query(exchange)
        val sessions = File(root, "auth.gog.com/sessions").apply { mkdirs() }
        val (userId, refresh) = when (params["grant_type"]) {
            "authorization_code" -> {
                val code = File(root, "auth.gog.com/codes/${params["code"]}")
                if (params["code"].isNullOrEmpty() || !code.isFile) return send(exchange, 401, ByteArray(0))
                val userId = code.readText().trim()
                code.delete()
                userId to UUID.randomUUID().toString()
            }
            "refresh_token" -> {
                val session = File(sessions, params["refresh_token"].orEmpty())
                if (params["refresh_token"].isNullOrEmpty() || !session.isFile) return send(exchange, 401, ByteArray(0))
                session.readText() to params.getValue("refresh_token")
            }
            else -> return send(exchange, 400, ByteArray(0))
        }
        File(sessions, refresh).writeText(userId)
        val body = JSONObject()
            .put("access_token", UUID.randomUUID().toString())
            .put("refresh_token", refresh)
            .put("user_id", userId)
            .put("expires_in", 3600)
        send(exchange, 200, body.toString().toByteArray())
    }

    /** cloudstorage.gog.com/v1/<user>/<client>[/<folder>/<file>]: list, fetch, store, remove. */
    private fun cloud(exchange: HttpExchange, target: File) {
        when (exchange.requestMethod) {
            "PUT" -> {
                target.parentFile?.mkdirs()
                target.outputStream().use { exchange.requestBody.copyTo(it) }
                exchange.requestHeaders.getFirst("X-Object-Meta-LocalLastModified")
                    ?.let { target.setLastModified(Instant.parse(it).toEpochMilli()) }
                send(exchange, 201, ByteArray(0))
            }
            "DELETE" -> send(exchange, if (target.delete()) 204 else 404, ByteArray(0))
            else -> when {
                target.isFile -> send(exchange, 200, target.readBytes())
                exchange.requestHeaders.getFirst("Accept") == "application/json" -> {
                    val list = JSONArray()
                    target.walkTopDown().filter { it.isFile }.forEach {
                        list.put(
                            JSONObject()
                                .put("name", it.relativeTo(target).invariantSeparatorsPath)
                                .put("hash", md5(it.readBytes()))
                                .put("last_modified", Instant.ofEpochMilli(it.lastModified()).toString()),
                        )
                    }
                    send(exchange, 200, list.toString().toByteArray())
                }
                else -> send(exchange, 404, ByteArray(0))
            }
        }
    }

    private fun md5(bytes: ByteArray) =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }
}
