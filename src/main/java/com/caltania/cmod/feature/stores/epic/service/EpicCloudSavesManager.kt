/*
 * Keeps a game's save folder in step with its folder in Epic's cloud storage. syncCloudSaves reads
 * the stored account and lets determineSyncAction pick a direction. It then resolves the local
 * folder with resolveSaveDirectory and runs upload or download, which both talk to the save-sync
 * URL from savesUrl through the shared httpClient. An upload turns every local file into one chunk
 * and sends the chunks and then a new manifest; a download reads a manifest back and rebuilds each
 * file from its chunk parts. After each successful transfer the wall-clock time is stored per
 * appId in the SYNC_PREFS preferences, which getSyncTimestamp reads back.
 */
package com.caltania.cmod.feature.stores.epic.service

import android.content.Context
import com.caltania.cmod.feature.stores.epic.data.EpicGame
import com.caltania.cmod.feature.stores.epic.service.manifest.BinaryManifest
import com.caltania.cmod.feature.stores.epic.service.manifest.ChunkFile
import com.caltania.cmod.feature.stores.epic.service.manifest.ChunkInfo
import com.caltania.cmod.feature.stores.epic.service.manifest.ChunkPart
import com.caltania.cmod.feature.stores.epic.service.manifest.EpicManifest
import com.caltania.cmod.feature.stores.epic.service.manifest.FileManifest
import com.caltania.cmod.feature.stores.epic.service.manifest.ManifestMeta
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.wine.WineRuntime
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/** The one HTTP client of the Epic code. */
internal val httpClient: OkHttpClient = OkHttpClient()

/**
 * Outcome of a sync: only UPLOAD and DOWNLOAD move files, and syncCloudSaves also returns NONE
 * whenever it stops early or a transfer fails.
 */
enum class SyncAction { NONE, UPLOAD, DOWNLOAD, CONFLICT }

/** A file of the game's cloud save folder and its links. */
class CloudSaveFile(val readLink: String, val hash: String, val lastModified: String)

/**
 * Entries keyed by their path in the cloud folder, such as "manifests/5000.manifest" or
 * "chunks/<guid>.chunk", in the order the listing's JSON keys come.
 */
class CloudSaveList(val files: List<Pair<String, CloudSaveFile>>)

/** Differences up to this many milliseconds count as the same moment. */
private const val TIMESTAMP_TOLERANCE_MS = 2000L

/**
 * Preferences file holding "last_sync_<appId>" as a string of epoch milliseconds.
 */
private const val SYNC_PREFS = "epic_cloud_sync"

/**
 * The game's save folder: its CloudSaveFolder with {InstallDir} for the install path, {EpicId}
 * for the account and the user folders inside the container's Wine profile. Null when it
 * names a user folder and no container is given.
 */
fun resolveSaveDirectory(context: Context, game: EpicGame, accountId: String, targetContainerId: Int?): File? {
    // An empty CloudSaveFolder means the game has no cloud saves, so there is no folder to
    // resolve.
    if (game.saveFolder.isEmpty()) return null
    // Null when no container id is given or the container cannot be found; only a user-folder
    // placeholder needs it.
    val profile = targetContainerId
        ?.let { ContainerManager(context).getContainerById(it) }
        ?.let { File(it.rootDir, ".wine/drive_c/users/${WineRuntime.USER}") }
    // Replacements ignore case: "{installdir}\Saved" with installPath "/g" becomes "/g\Saved", and
    // the final step turns the backslash into '/'.
    var path = game.saveFolder.replace("{InstallDir}", game.installPath, ignoreCase = true)
        .replace("{EpicId}", accountId, ignoreCase = true)
    // Each user placeholder maps to a folder of the Wine user profile, e.g. "{AppData}/Foo"
    // becomes "<container root>/.wine/drive_c/users/<user>/AppData/Local/Foo".
    val userDirs = mapOf("{AppData}" to "AppData/Local", "{UserSavedGames}" to "Saved Games", "{UserDir}" to "Documents")
    for ((key, dir) in userDirs) {
        // The profile is only needed when the placeholder is present, so a path without user
        // placeholders resolves without a container; with one and no profile the whole function
        // returns null.
        if (path.contains(key, ignoreCase = true)) path = path.replace(key, File(profile ?: return null, dir).path, ignoreCase = true)
    }
    // Save templates use Windows separators; turning them into '/' lets File treat them as real
    // path segments.
    return File(path.replace('\\', '/'))
}

/**
 * Every regular file under the folder, at any depth; a null or missing folder yields an empty
 * list, as the isFile filter drops anything that does not exist.
 */
private fun saveFiles(saveDir: File?): List<File> = saveDir?.walkTopDown()?.filter { it.isFile }?.toList().orEmpty()

fun hasAnySaveFile(saveDir: File?): Boolean = saveFiles(saveDir).isNotEmpty()

/**
 * Newest by modification time; null when the folder holds no files.
 */
fun newestLocalSaveFile(saveDir: File?): File? = saveFiles(saveDir).maxByOrNull { it.lastModified() }

fun newestLocalSaveTimestamp(saveDir: File?): Long? = newestLocalSaveFile(saveDir)?.lastModified()

/**
 * Returns the account's save-sync folder URL for the game together with the access token; throws
 * when no credentials are stored.
 */
private suspend fun savesUrl(context: Context, appName: String): Pair<String, String> {
    val credentials = EpicAuthManager.getStoredCredentials(context).getOrThrow()
    val url = EpicConstants.url(EpicConstants.DATASTORAGE_HOST, "/api/v1/access/egstore/savesync/${credentials.accountId}/$appName/")
    return url to credentials.accessToken
}

/** Lists the files of the game's cloud save folder. */
suspend fun listCloudSaves(appName: String, context: Context): Result<CloudSaveList> = withContext(Dispatchers.IO) {
    // Any failure, including a non-2xx reply or unparsable JSON, becomes a failed Result instead
    // of a throw.
    runCatching {
        val (url, token) = savesUrl(context, appName)
        val body = httpClient.newCall(Request.Builder().url(url).header("Authorization", "bearer $token").build()).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} listing cloud saves")
            it.body?.string().orEmpty()
        }
        // A reply without a "files" object gives an empty list.
        val files = JSONObject(body).optJSONObject("files") ?: JSONObject()
        CloudSaveList(
            files.keys().asSequence().map { name ->
                val f = files.getJSONObject(name)
                // Missing fields become empty strings; an empty lastModified later parses to null.
                name to CloudSaveFile(f.optString("readLink"), f.optString("hash"), f.optString("lastModified"))
            }.toList(),
        )
    }
}

/** The newest save manifest of the cloud folder, or null when it holds none. */
fun findLatestManifest(files: List<Pair<String, CloudSaveFile>>): Pair<String, CloudSaveFile>? =
    files.filter { it.first.endsWith(".manifest") }.maxByOrNull { parseManifestTimestamp(it.first, it.second) ?: 0L }

/**
 * The lastModified field wins; when it does not parse, the manifest's base name is tried, so
 * "manifests/5000.manifest" with an empty lastModified gives 5000.
 */
fun parseManifestTimestamp(name: String, info: CloudSaveFile): Long? =
    parseTimestamp(info.lastModified) ?: parseTimestamp(name.substringAfterLast('/').removeSuffix(".manifest"))

/** An ISO-8601 instant or epoch milliseconds; null for anything else. */
fun parseTimestamp(value: String): Long? =
    value.toLongOrNull() ?: runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()

fun formatTimestampForLog(timestamp: Long?): String = timestamp?.let { Instant.ofEpochMilli(it).toString() } ?: "none"

/**
 * True only when both times are known and timestamp is more than the tolerance past lastSync: with
 * lastSync 10000, 12000 gives false and 12001 gives true.
 */
fun timestampChangedSince(timestamp: Long?, lastSync: Long?): Boolean =
    timestamp != null && lastSync != null && timestamp > lastSync + TIMESTAMP_TOLERANCE_MS

/**
 * Within the tolerance in either direction, e.g. 10000 and 8500 are close; an unknown cloud time
 * is never close.
 */
fun timestampsAreClose(local: Long, cloud: Long?): Boolean = cloud != null && abs(local - cloud) <= TIMESTAMP_TOLERANCE_MS

/**
 * The stored text, or null for a game never synced; callers parse it themselves.
 */
fun getSyncTimestamp(context: Context, appId: Int): String? =
    context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE).getString("last_sync_$appId", null)

/**
 * commit writes synchronously, so the time is on disk when the call returns; its success flag is
 * ignored.
 */
internal fun setSyncTimestamp(context: Context, appId: Int, timestamp: Long) {
    context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE).edit().putString("last_sync_$appId", timestamp.toString()).commit()
}

/**
 * Syncs a game's saves with its Epic cloud folder. A save set is a manifest in "manifests/" whose
 * files each come from one chunk in "chunks/".
 */
object EpicCloudSavesManager {
    /**
     * Uploads, downloads or leaves the saves as [determineSyncAction] decides for
     * [preferredAction] ("auto", "upload", "download", "probe" or "exit_upload"). A CONFLICT moves
     * nothing: the user then picks "upload" or "download".
     */
    suspend fun syncCloudSaves(context: Context, appId: Int, preferredAction: String, targetContainerId: Int? = null): SyncAction =
        withContext(Dispatchers.IO) {
            // An unknown game, a game without cloud saves or a signed-out user ends the sync with
            // NONE before any decision is made.
            val game = getEpicGame(context, appId) ?: return@withContext SyncAction.NONE
            if (!game.cloudSaveEnabled) return@withContext SyncAction.NONE
            val accountId = EpicAuthManager.getStoredCredentials(context).getOrNull()?.accountId ?: return@withContext SyncAction.NONE
            // Decided before the save folder is resolved, so a probe gets an answer even when the
            // folder would not resolve.
            val action = determineSyncAction(preferredAction, context, game, accountId, targetContainerId)
            // A probe only reports the decision: nothing moves and the sync time is left as it
            // was.
            if (preferredAction.equals("probe", ignoreCase = true)) return@withContext action
            // A folder that cannot be resolved turns even an UPLOAD or DOWNLOAD decision into
            // NONE.
            val saveDir = resolveSaveDirectory(context, game, accountId, targetContainerId) ?: return@withContext SyncAction.NONE
            try {
                // NONE and CONFLICT return at once, so the sync time is only written after a
                // transfer.
                when (action) {
                    SyncAction.UPLOAD -> upload(context, game, saveDir)
                    SyncAction.DOWNLOAD -> download(context, game, saveDir)
                    else -> return@withContext action
                }
                // The stored time is the clock at the end of the transfer, not a file's
                // modification time.
                setSyncTimestamp(context, appId, System.currentTimeMillis())
                action
            } catch (e: Exception) {
                // A failed transfer is reported as NONE; files a download already wrote stay in
                // place.
                Timber.tag("Epic").e(e, "[Cloud Saves] Sync of ${game.appName} failed")
                SyncAction.NONE
            }
        }

    /**
     * Every local file becomes one chunk holding the whole file, so the manifest gets one chunk
     * and one part per file.
     */
    private suspend fun upload(context: Context, game: EpicGame, saveDir: File) {
        val manifest = BinaryManifest()
        manifest.meta = ManifestMeta(appName = game.appName, buildVersion = game.version)
        // Insertion order is kept, so all chunks are uploaded before the manifest added last; a
        // failed chunk upload throws, so a manifest is only written once all its chunks were.
        val blobs = linkedMapOf<String, ByteArray>()
        for (file in saveFiles(saveDir)) {
            val data = file.readBytes()
            val uuid = UUID.randomUUID()
            // The random UUID's 128 bits split into four 32-bit ints: the high and low halves of
            // the most significant bits, then of the least significant bits.
            val guid = intArrayOf((uuid.mostSignificantBits ushr 32).toInt(), uuid.mostSignificantBits.toInt(), (uuid.leastSignificantBits ushr 32).toInt(), uuid.leastSignificantBits.toInt())
            val stored = ChunkFile.encode(guid, 0L, data)
            // The SHA-1 of the raw bytes serves as both the chunk hash and the file hash.
            val sha = MessageDigest.getInstance("SHA-1").digest(data)
            val chunk = ChunkInfo(guid, 0L, sha, 0, data.size.toLong(), stored.size.toLong())
            manifest.chunkDataList.elements += chunk
            manifest.fileManifestList.elements += FileManifest().apply {
                // Relative to the save folder with '/' separators, which download joins back onto
                // its own save folder.
                filename = file.relativeTo(saveDir).invariantSeparatorsPath
                hash = sha
                fileSize = data.size.toLong()
                // One part spanning the whole chunk, placed at the start of the file.
                chunkParts = mutableListOf(ChunkPart(guid, 0, data.size, 0L))
            }
            // Named by the chunk's guid string, which is how download finds a part's chunk.
            blobs["chunks/${chunk.guidStr}.chunk"] = stored
        }
        // Named by the current epoch milliseconds, which parseManifestTimestamp can read from the
        // name when lastModified does not parse.
        blobs["manifests/${System.currentTimeMillis()}.manifest"] = manifest.serialize()

        val (url, token) = savesUrl(context, game.appName)
        // Asks for write links for every blob in one POST of {"files": [names]}; the reply maps
        // each name to an object with a writeLink.
        val request = JSONObject().put("files", JSONArray(blobs.keys.toList())).toString()
        val links = httpClient.newCall(
            Request.Builder().url(url).header("Authorization", "bearer $token").post(request.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} requesting upload links")
            JSONObject(it.body?.string().orEmpty()).getJSONObject("files")
        }
        for ((name, bytes) in blobs) {
            // A name missing from the reply makes getJSONObject throw, which ends the upload.
            val writeLink = links.getJSONObject(name).getString("writeLink")
            // The PUT carries no Authorization header; the write link alone is used.
            httpClient.newCall(Request.Builder().url(writeLink).put(bytes.toRequestBody()).build()).execute().use {
                if (!it.isSuccessful) throw IOException("HTTP ${it.code} uploading $name")
            }
        }
        // The count leaves out the manifest; an empty save folder still uploads a manifest with no
        // files and logs 0.
        Timber.tag("Epic").i("[Cloud Saves] Uploaded ${blobs.size - 1} files of ${game.appName}")
    }

    /** Brings down the save set of the manifest [manifestName], or the newest one when null. */
    internal suspend fun download(context: Context, game: EpicGame, saveDir: File, manifestName: String? = null) {
        val files = listCloudSaves(game.appName, context).getOrThrow().files
        // With no name the newest manifest is taken, otherwise an exact key match such as
        // "manifests/5000.manifest"; no match throws before any file is touched.
        val (_, latest) = (if (manifestName == null) findLatestManifest(files) else files.firstOrNull { it.first == manifestName })
            ?: throw IOException("No save manifest in the cloud")
        val manifest = EpicManifest.parse(downloadFile(latest.readLink).getOrThrow())
        val links = files.toMap()
        for (fm in manifest.fileManifestList.elements) {
            val target = File(saveDir, fm.filename)
            // A filename that resolves outside the folder, such as "../x", stops the download; the
            // added separator keeps a sibling like "Saves2" from passing as inside "Saves". Files
            // written before it remain.
            if (!target.canonicalPath.startsWith(saveDir.canonicalPath + File.separator)) {
                throw IOException("Save file ${fm.filename} lies outside the save folder")
            }
            // Each part downloads and decodes its whole chunk and keeps the range from offset to
            // offset + size; a chunk used by several parts is fetched once per part.
            val parts = fm.chunkParts.map { part ->
                val link = links["chunks/${part.guidStr}.chunk"] ?: throw IOException("Chunk ${part.guidStr} missing in the cloud")
                ChunkFile.decode(downloadFile(link.readLink).getOrThrow()).copyOfRange(part.offset, part.offset + part.size)
            }
            // Parts are written in list order into a fresh file, overwriting any existing one;
            // local files the manifest does not list are left alone.
            target.parentFile?.mkdirs()
            target.outputStream().use { out -> parts.forEach { out.write(it) } }
        }
        Timber.tag("Epic").i("[Cloud Saves] Downloaded ${manifest.fileManifestList.elements.size} files of ${game.appName}")
    }
}
