package com.caltania.cmod.feature.stores.steam.wnsteam

import com.caltania.cmod.app.PluviaApp
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the native Steam session (CM connection, sign-in, PICS, CDN and Steam Cloud). It
 * serves the account folder described in [WnLibSteamClient]: "connecting" opens that folder,
 * sign-in checks account.json, product info is read from apps/, depot downloads copy files from
 * depots/ with progress, and cloud files live under cloud/.
 */
class WnSteamSession(cmUrl: String) {
    private val dir = File(URI(cmUrl))
    private val observers = CopyOnWriteArrayList<WnSteamStateObserver>()

    @Volatile
    private var state = 0

    @Volatile
    private var cancelRequested = false

    @Volatile
    private var loggedOnSteamId = 0L

    @Volatile
    var isPlayingBlocked: Boolean = false
        private set

    @Volatile
    var selfPersona: String? = null
        private set

    private val batches = HashMap<Long, Pair<Int, MutableList<String>>>()
    private val nextBatch = AtomicLong(1)

    init {
        WnLibSteamClient.stateFile = File(dir, "client_state.json")
    }

    fun addStateObserver(observer: WnSteamStateObserver) {
        observers += observer
    }

    private fun setState(s: Int) {
        state = s
        observers.forEach { it.onStateChanged(s) }
    }

    fun state(): Int = state

    /** Opens the account folder; the state goes to 2 when it holds an account, else back to 0. */
    fun connect() {
        setState(1)
        setState(if (File(dir, "account.json").isFile) 2 else 0)
    }

    fun disconnect() {
        loggedOnSteamId = 0L
        setState(0)
    }

    private fun account(): JSONObject = JSONObject(File(dir, "account.json").readText())

    private fun tokens(): File = File(dir, "tokens.txt")

    /** Checks the name and password against account.json and hands out a refresh token. */
    fun beginAuth(accountName: String, password: String, callback: WnAuthCallback) {
        val acc = account()
        if (acc.optString("accountName") != accountName || acc.optString("password") != password) {
            callback.onAuthResult(WnAuthResult(false, accountName, message = "Invalid username or password"))
            return
        }
        val token = UUID.randomUUID().toString()
        tokens().appendText(token + "\n")
        callback.onAuthResult(WnAuthResult(true, accountName, token, acc.getLong("steamId64")))
    }

    fun cancelLogin() {}

    /** Logs on with a refresh token handed out before; state 3 on success. */
    fun logOn(refreshToken: String): Boolean {
        if (state < 2 ||
            refreshToken.isEmpty() ||
            !tokens().isFile ||
            refreshToken !in tokens().readLines()
        ) return false
        loggedOnSteamId = account().getLong("steamId64")
        setState(3)
        return true
    }

    fun renewRefreshToken(token: String, steamId64: Long, timeoutMs: Int): String? {
        if (!tokens().isFile ||
            token !in tokens().readLines() ||
            steamId64 != account().getLong("steamId64")
        ) return null
        val fresh = UUID.randomUUID().toString()
        tokens().writeText(
            (tokens().readLines().filter { it.isNotBlank() && it != token } + fresh)
                .joinToString("\n", postfix = "\n"),
        )
        return fresh
    }

    val steamId: Long get() = loggedOnSteamId

    fun steamId(): Long = loggedOnSteamId

    fun setPersonaState(state: Int) {
        File(dir, "persona_state").writeText(state.toString())
    }

    fun requestUserPersona() {
        val acc = account()
        selfPersona = JSONObject()
            .put("playerName", acc.optString("personaName"))
            .put("avatarHash", acc.optString("avatarHash"))
            .put("personaState", File(dir, "persona_state").takeIf { it.isFile }?.readText()?.toIntOrNull() ?: 1)
            .toString()
    }

    private fun licenses(): JSONArray = File(dir, "licenses.json")
        .takeIf { it.isFile }
        ?.let { JSONArray(it.readText()) }
        ?: JSONArray()

    private fun ownedAppIds(): Set<Int> {
        val lic = licenses()
        return (0 until lic.length()).flatMap { i ->
            val ids = lic.getJSONObject(i).optJSONArray("appids") ?: JSONArray()
            (0 until ids.length()).map { ids.getInt(it) }
        }.toSet()
    }

    private fun appJson(appId: Int): JSONObject? = File(dir, "apps/$appId.json")
        .takeIf { it.isFile }
        ?.let { JSONObject(it.readText()) }

    class OwnedGame(val appId: Int)

    /** The games the account's licences grant (apps of type "game" in apps/). */
    fun getOwnedGames(steamId64: Long): List<OwnedGame> {
        if (steamId64 != loggedOnSteamId) return emptyList()
        return ownedAppIds().filter { appJson(it)?.optString("type") == "game" }.sorted().map(::OwnedGame)
    }

    /** The account's licences: {"steamId", "licenses": [{"packageid", "access_token", ...}]}. */
    val librarySnapshotJson: String
        get() {
            val lic = licenses()
            val out = JSONArray()
            for (i in 0 until lic.length()) {
                val l = lic.getJSONObject(i)
                out.put(
                    JSONObject()
                        .put("packageid", l.getInt("packageid"))
                        .put("access_token", l.optLong("access_token"))
                        .put("time_created", l.optLong("time_created")),
                )
            }
            return JSONObject().put("steamId", loggedOnSteamId).put("licenses", out).toString()
        }

    /** Package info of the licences asked for, as a JSON array; a wrong access token is left out. */
    fun getPicsPackageInfo(ids: List<Int>, tokens: List<Long>): String {
        val lic = licenses()
        val out = JSONArray()
        for (i in 0 until lic.length()) {
            val l = lic.getJSONObject(i)
            val at = ids.indexOf(l.getInt("packageid"))
            if (at >= 0 && tokens.getOrElse(at) { 0L } == l.optLong("access_token")) out.put(l)
        }
        return out.toString()
    }

    /** Access tokens of the owned apps asked for: {"apps": {"<appId>": token}}. */
    fun getPicsAccessTokens(appIds: List<Int>, packageIds: List<Int>): String {
        val owned = ownedAppIds()
        val apps = JSONObject()
        appIds.filter { it in owned }.forEach { id -> appJson(id)?.let { apps.put("$id", it.optLong("access_token")) } }
        return JSONObject().put("apps", apps).toString()
    }

    /** Product info of the apps asked for, as a JSON array; apps with a token need that token. */
    fun getPicsAppProductInfo(appIds: List<Int>, tokens: List<Long>): String {
        val out = JSONArray()
        appIds.forEachIndexed { i, id ->
            val app = appJson(id) ?: return@forEachIndexed
            if (app.optLong("access_token") == 0L ||
                app.optLong("access_token") == tokens.getOrElse(i) { 0L }
            ) out.put(app)
        }
        return out.toString()
    }

    /** A ticket naming this account, the app and the time, signed with the account's token file. */
    fun requestEncryptedAppTicket(appId: Int): ByteArray {
        require(appId in ownedAppIds()) { "App $appId is not owned" }
        val body = "$loggedOnSteamId:$appId:${System.currentTimeMillis() / 1000}"
        val sig = MessageDigest.getInstance("SHA-256").digest((body + tokens().readText()).toByteArray())
        return body.toByteArray() + sig
    }

    /** Checks the account owns the app and the DLCs, then reports back. */
    fun prepareApp(appId: Int, dlcAppIds: IntArray, cb: (Boolean, String?) -> Unit) {
        val owned = ownedAppIds()
        val missing = (listOf(appId) + dlcAppIds.toList()).filter { it !in owned }
        cb(missing.isEmpty(), if (missing.isEmpty()) null else "not owned: $missing")
    }

    fun getItemDefArchive(appId: Int, caPath: String): String? =
        File(dir, "apps/$appId.itemdefs.json").takeIf { it.isFile }?.readText()

    fun markPlayingBlocked() {
        isPlayingBlocked = true
    }

    /** No other machine plays on this account here, so the kick clears the block at once. */
    fun kickPlayingSession(onlyGame: Boolean = false) {
        isPlayingBlocked = false
    }

    fun notifyGamesPlayed(gamesJson: String, osType: Int) {
        File(dir, "games_played.json").writeText(gamesJson)
    }

    fun signalAppLaunchIntent(
        appId: Int,
        clientId: Long,
        machineName: String,
        ignorePending: Boolean,
        osType: Int,
    ): List<Int> {
        File(dir, "cloud/$appId").mkdirs()
        File(dir, "cloud/$appId/launch").writeText("$clientId $machineName")
        return emptyList()
    }

    fun signalAppExitSyncDone(appId: Int, clientId: Long, uploadsCompleted: Boolean, uploadsRequired: Boolean) {
        File(dir, "cloud/$appId/launch").delete()
    }

    // --- Friends, chat, family, stats ----------------------------------------------------------

    private fun friends(): JSONArray = File(dir, "friends.json")
        .takeIf { it.isFile }
        ?.let { JSONArray(it.readText()) }
        ?: JSONArray()

    /**
     * The account's friends' ids, from friends.json ([{"steamId", "personaName", "personaState", "avatarHash",
     * "gameAppId"}]).
     */
    val friendsList: LongArray
        get() = friends().let { f -> LongArray(f.length()) { f.getJSONObject(it).getLong("steamId") } }

    private val requestedPersonas = HashSet<Long>()

    /** The personas asked for so far, as friends.json lists them (a JSON array). */
    val friendPersonas: String
        get() {
            val f = friends()
            val out = JSONArray()
            synchronized(requestedPersonas) {
                for (i in 0 until f.length()) {
                    if (f.getJSONObject(i).getLong("steamId") in requestedPersonas) out.put(f.getJSONObject(i))
                }
            }
            return out.toString()
        }

    fun requestFriendPersonas(ids: LongArray, flags: Int) {
        synchronized(requestedPersonas) { requestedPersonas += ids.toList() }
    }

    private fun chatFile(steamId: Long) = File(dir, "chat/$steamId.jsonl").apply { parentFile?.mkdirs() }

    /** Appends a message from this account to the conversation; returns it as JSON ({"from", "to", "text", "time"}). */
    fun sendFriendMessage(steamId: Long, text: String): String {
        val msg = JSONObject()
            .put("from", loggedOnSteamId)
            .put("to", steamId)
            .put("text", text)
            .put("time", System.currentTimeMillis() / 1000)
        chatFile(steamId).appendText(msg.toString() + "\n")
        return msg.toString()
    }

    /** Stores the image under chat/images/ and sends a message linking it. */
    fun sendChatImage(steamId: Long, refreshToken: String, bytes: ByteArray, fileName: String): String {
        val image = File(dir, "chat/images/${System.currentTimeMillis()}_$fileName").apply { parentFile?.mkdirs() }
        image.writeBytes(bytes)
        return sendFriendMessage(steamId, image.toURI().toString())
    }

    /** The last [count] messages with a friend, oldest first, as a JSON array. */
    fun getRecentMessages(steamId64: Long, count: Int): String? {
        val f = chatFile(steamId64).takeIf { it.isFile } ?: return JSONArray().toString()
        return JSONArray(f.readLines().filter { it.isNotBlank() }.takeLast(count).map { JSONObject(it) }).toString()
    }

    fun chatHistoryRequest(steamId: Long, count: Int): String? = getRecentMessages(steamId, count)

    /** Messages friends sent since the last call (chat/inbox.jsonl), which also join their conversations. */
    fun drainFriendMessages(): String {
        val inbox = File(dir, "chat/inbox.jsonl")
        if (!inbox.isFile) return JSONArray().toString()
        val msgs = inbox.readLines().filter { it.isNotBlank() }.map { JSONObject(it) }
        inbox.delete()
        msgs.forEach { chatFile(it.getLong("from")).appendText(it.toString() + "\n") }
        return JSONArray(msgs).toString()
    }

    fun getFamilyGroup(groupId: Long): String? = File(dir, "family/$groupId.json").takeIf { it.isFile }?.readText()

    fun loadSchemaBytes(appId: Int): ByteArray = File(dir, "stats/$appId.schema").readBytes()

    /** The user's stats of an app as [storeUserStats] keeps them, or null when none were stored. */
    fun getUserStats(appId: Int, steamId: Long): String? = File(dir, "stats/${appId}_$steamId.json")
        .takeIf { it.isFile }
        ?.readText()

    /** Stores the user's stats of an app in stats/<appId>_<steamId>.json ({"crc", "<statId>": value}). */
    fun storeUserStats(appId: Int, steamId: Long, crc: Int, statIds: IntArray, statValues: IntArray) {
        val f = File(dir, "stats/${appId}_$steamId.json").apply { parentFile?.mkdirs() }
        val stats = if (f.isFile) JSONObject(f.readText()) else JSONObject()
        stats.put("crc", crc)
        statIds.forEachIndexed { i, id -> stats.put("$id", statValues[i]) }
        f.writeText(stats.toString())
    }

    // --- Steam Cloud -------------------------------------------------------------------------

    private fun cloudDir(appId: Int) = File(dir, "cloud/$appId/files")

    private fun changeNumber(appId: Int): Long =
        File(dir, "cloud/$appId/changenumber").takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull() ?: 0L

    private fun encode(path: String) = URLEncoder.encode(path, "UTF-8")

    private fun decode(name: String) = java.net.URLDecoder.decode(name, "UTF-8")

    /**
     * The app's cloud files: {"currentChangeNumber", "files": [{"filename" (prefixed path),
     * "timestamp" (seconds), "size", "sha" (hex), "persisted"}]}.
     */
    fun getCloudFileList(appId: Int): String? {
        val files = JSONArray()
        cloudDir(appId).listFiles()?.sortedBy { it.name }?.forEach { f ->
            val sha = MessageDigest.getInstance("SHA-1").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
            files.put(JSONObject().put("filename", decode(f.name)).put("timestamp", f.lastModified() / 1000)
                .put("size", f.length()).put("sha", sha).put("persisted", true))
        }
        return JSONObject().put("currentChangeNumber", changeNumber(appId)).put("files", files).toString()
    }

    fun downloadCloudFile(appId: Int, prefixedPath: String): ByteArray =
        File(cloudDir(appId), encode(prefixedPath)).readBytes()

    /** Bytes of the account's cloud quota: [total, available]. */
    val cloudUserQuota: LongArray
        get() {
            val total = account().optLong("cloudQuota", 1L shl 30)
            val used = File(dir, "cloud")
                .walkTopDown()
                .filter { it.isFile && it.parentFile?.name == "files" }
                .sumOf { it.length() }
            return longArrayOf(total, (total - used).coerceAtLeast(0L))
        }

    class CloudUploadBatch(val batchId: Long, val appChangeNumber: Long)

    fun beginCloudUploadBatch(
        appId: Int,
        uploads: List<String>,
        deletes: List<String>,
        clientId: Long,
    ): CloudUploadBatch? {
        val id = nextBatch.getAndIncrement()
        synchronized(batches) { batches[id] = appId to deletes.toMutableList() }
        File(dir, "cloud/$appId/batch_$id").mkdirs()
        return CloudUploadBatch(id, changeNumber(appId))
    }

    fun uploadCloudFile(
        appId: Int,
        name: String,
        data: ByteArray,
        shaHex: String,
        timestampSec: Long,
        batchId: Long,
    ): Boolean {
        val sha = MessageDigest.getInstance("SHA-1").digest(data).joinToString("") { "%02x".format(it) }
        if (!sha.equals(shaHex, ignoreCase = true)) return false
        val staged = File(dir, "cloud/$appId/batch_$batchId/${encode(name)}")
        if (!staged.parentFile!!.isDirectory) return false
        staged.writeBytes(data)
        staged.setLastModified(timestampSec * 1000)
        return true
    }

    /** Result 1 commits the batch's uploads and deletes under a new change number; 2 drops them. */
    fun completeCloudUploadBatch(appId: Int, batchId: Long, result: Int): Boolean {
        val batch = synchronized(batches) { batches.remove(batchId) } ?: return false
        val staging = File(dir, "cloud/$appId/batch_$batchId")
        if (result == 1) {
            cloudDir(appId).mkdirs()
            batch.second.forEach { File(cloudDir(appId), encode(it)).delete() }
            staging.listFiles()?.forEach { f ->
                val dest = File(cloudDir(appId), f.name)
                f.copyTo(dest, overwrite = true)
                dest.setLastModified(f.lastModified())
            }
            File(dir, "cloud/$appId/changenumber").writeText((changeNumber(appId) + 1).toString())
        }
        staging.deleteRecursively()
        return result == 1
    }

    // --- Depot downloads ---------------------------------------------------------------------

    fun cancelDownload() {
        cancelRequested = true
    }

    /**
     * Writes each depot's manifest files into [installDir] on a worker thread: copies what is
     * missing or differs (everything unless [verify]), removes files an earlier manifest of the
     * depot had and this one has not, and records `.DepotDownloader/<depot>_<gid>.manifest`.
     */
    fun downloadDepots(
        appId: Int,
        depotIds: IntArray,
        manifestIds: LongArray,
        installDir: String,
        verify: Boolean,
        listener: WnDownloadListener,
    ) {
        cancelRequested = false
        Thread {
            var written = 0L
            var done = 0
            var skipped = 0
            try {
                val owned = ownedAppIds()
                require(appId in owned) { "App $appId is not owned" }
                val meta = File(installDir, ".DepotDownloader").apply { mkdirs() }
                depotIds.forEachIndexed { i, depotId ->
                    val src = File(dir, "depots/$depotId/${manifestIds[i]}")
                    if (!src.isDirectory) {
                        skipped++
                        return@forEachIndexed
                    }
                    val files = src.walkTopDown().filter { it.isFile }.toList()
                    val total = files.sumOf { it.length() }
                    var depotDone = 0L
                    val old = meta.listFiles { f -> f.name.startsWith("${depotId}_") }.orEmpty()
                    val names = files.map { it.relativeTo(src).path }
                    for (f in files) {
                        check(!cancelRequested) { "cancelled" }
                        val target = File(installDir, f.relativeTo(src).path)
                        val same = target.isFile &&
                            target.length() == f.length() &&
                            target.readBytes().contentEquals(f.readBytes())
                        if (!(verify && same)) {
                            target.parentFile?.mkdirs()
                            f.inputStream().use { input ->
                                target.outputStream().use { out ->
                                    val buf = ByteArray(64 * 1024)
                                    while (true) {
                                        check(!cancelRequested) { "cancelled" }
                                        val n = input.read(buf)
                                        if (n < 0) break
                                        out.write(buf, 0, n)
                                        written += n
                                        depotDone += n
                                        listener.onProgress(depotId, depotDone, total, done, depotIds.size, verify)
                                    }
                                }
                            }
                        } else {
                            depotDone += f.length()
                        }
                        listener.onProgress(depotId, depotDone, total, done, depotIds.size, verify)
                    }
                    old.forEach { m ->
                        m.readLines()
                            .filter { it.isNotBlank() && it !in names }
                            .forEach { File(installDir, it).delete() }
                        m.delete()
                    }
                    File(meta, "${depotId}_${manifestIds[i]}.manifest").writeText(names.joinToString("\n"))
                    done++
                }
                listener.onComplete(true, "", written, done, skipped)
            } catch (e: Exception) {
                listener.onComplete(false, e.message ?: e.toString(), written, done, skipped)
            }
        }.start()
    }

    /**
     * The app's Workshop items (workshop/<appId>.json: [{"publishedfileid", "hcontent_file" (content
     * manifest), "title", "file_size", "time_updated", "preview_url"}]); an empty list when it has none.
     */
    fun getWorkshopItems(appId: Int): String = File(dir, "workshop/$appId.json")
        .takeIf { it.isFile }
        ?.readText()
        ?: "[]"

    /** Copies a workshop item's content (depots/workshop/<manifestId>) into [dir]; -1 when missing. */
    fun downloadWorkshopBytes(appId: Int, manifestId: Long, dir: File, caPath: String): Long {
        val src = File(this.dir, "depots/workshop/$manifestId").takeIf { it.isDirectory } ?: return -1L
        src.copyRecursively(dir, overwrite = true)
        return src.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    companion object {
        /** The "CM server" of this stand-in: the account folder the settings name. */
        @JvmStatic
        fun pickCmUrl(caPath: String): String {
            val ctx = checkNotNull(PluviaApp.getInstance()) { "no application" }
            return WnLibSteamClient.accountDir(ctx).toURI().toString()
        }
    }
}
