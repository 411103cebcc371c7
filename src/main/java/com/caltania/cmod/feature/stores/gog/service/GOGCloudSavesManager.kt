/*
 * Keeps one save folder in step with GOG cloud storage for one game client. It compares the local
 * files under a path with the cloud objects named "<dirname>/…", chooses a direction, then
 * downloads or uploads every file on the winning side. Every operation first gets a game-client
 * session from GOGAuthManager.getGameCredentials; the session's user id and the client id form the
 * storage base URL, and its access token is the bearer. Listing always comes before the decision,
 * and the decision before any transfer. Network calls are blocking OkHttp calls on the IO
 * dispatcher, and HTTP failures surface as GOGHttpException.
 */
package com.caltania.cmod.feature.stores.gog.service

import android.content.Context
import com.caltania.cmod.feature.stores.gog.api.GOGHttpException
import com.caltania.cmod.feature.stores.gog.api.gogHttpClient
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray

/** Syncs a game's save folders with GOG's cloud storage of the game's client. */
class GOGCloudSavesManager(private val context: Context) {
    /**
     * NONE is also the result when a forced direction has nothing on its source side. CONFLICT
     * transfers nothing and is left to the caller.
     */
    enum class SyncAction { NONE, UPLOAD, DOWNLOAD, CONFLICT }

    /** A file in the cloud folder: [name] relative to the folder, [lastModified] in ms. */
    data class CloudFile(val name: String, val hash: String, val lastModified: Long)

    /**
     * base is the storage URL for one user and client, and token is its bearer token. Each call
     * builds a fresh Session from one token request.
     */
    private class Session(val base: String, val token: String)

    /**
     * getOrThrow turns a failed sign-in or refresh into an exception thrown from every public
     * operation.
     */
    private suspend fun session(clientId: String, clientSecret: String): Session {
        val credentials = GOGAuthManager.getGameCredentials(context, clientId, clientSecret).getOrThrow()
        return Session(GOGConstants.url(context, GOGConstants.GOG_CLOUD_STORAGE_URL, "/v1/${credentials.userId}/$clientId"), credentials.accessToken)
    }

    /**
     * Keys are paths relative to the root with "/" separators, matching cloud names once the
     * dirname prefix is stripped. For example, <root>/slot1/a.sav becomes "slot1/a.sav".
     */
    private fun localFiles(resolvedPath: String): Map<String, File> {
        val root = File(resolvedPath)
        return root.walkTopDown().filter { it.isFile }.associateBy { it.relativeTo(root).invariantSeparatorsPath }
    }

    /**
     * One GET of the base lists every object of the client; the filtering by "<dirname>/" happens
     * here on the device.
     */
    private suspend fun listCloudFiles(session: Session, dirname: String): List<CloudFile> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(session.base).header("Authorization", "Bearer ${session.token}")
            .header("Accept", "application/json").build()
        val body = gogHttpClient.newCall(request).execute().use { response ->
            if (response.code == 404) return@withContext emptyList()
            if (!response.isSuccessful) throw GOGHttpException(response.code, session.base)
            response.body?.string().orEmpty()
        }
        // A blank body is treated as an empty array.
        val items = JSONArray(body.ifBlank { "[]" })
        (0 until items.length()).map { items.getJSONObject(it) }
            .filter { it.getString("name").startsWith("$dirname/") }
            .map {
                // last_modified must be an ISO-8601 instant, or Instant.parse throws. A missing
                // hash becomes an empty string.
                CloudFile(
                    name = it.getString("name").removePrefix("$dirname/"),
                    hash = it.optString("hash"),
                    lastModified = Instant.parse(it.getString("last_modified")).toEpochMilli(),
                )
            }
    }

    /**
     * What a sync of the folder [dirname] should do. "download" and "upload" force a direction;
     * otherwise ("auto") the side changed since [lastSyncTimestamp] wins, and changes on both
     * sides are a conflict. On a first sync, differing files on both sides are a conflict too.
     */
    suspend fun determineSyncAction(
        resolvedPath: String,
        dirname: String,
        clientId: String,
        clientSecret: String,
        lastSyncTimestamp: Long,
        preferredAction: String,
    ): SyncAction {
        // Lists the cloud only and transfers nothing; syncSaveDirectory does its own listing.
        val cloud = listCloudFiles(session(clientId, clientSecret), dirname)
        return decide(localFiles(resolvedPath), cloud, lastSyncTimestamp, preferredAction)
    }

    private fun decide(local: Map<String, File>, cloud: List<CloudFile>, lastSync: Long, preferredAction: String): SyncAction {
        // Forced directions ignore timestamps; any other value is handled as automatic.
        when (preferredAction) {
            "download" -> return if (cloud.isEmpty()) SyncAction.NONE else SyncAction.DOWNLOAD
            "upload" -> return if (local.isEmpty()) SyncAction.NONE else SyncAction.UPLOAD
        }
        // A timestamp of 0 means the folder was never synced, so content is compared instead of
        // times.
        if (lastSync == 0L) {
            return when {
                local.isEmpty() && cloud.isEmpty() -> SyncAction.NONE
                cloud.isEmpty() -> SyncAction.UPLOAD
                local.isEmpty() -> SyncAction.DOWNLOAD
                // Both sides count as equal only when they have the same number of files and every
                // cloud file has a local file whose MD5 equals its cloud hash. For example, 3
                // files against 3 files with one hash differing gives CONFLICT.
                cloud.size == local.size && cloud.all { local[it.name]?.let { f -> GOGDownloadManager.md5(f.inputStream()) } == it.hash } -> SyncAction.NONE
                else -> SyncAction.CONFLICT
            }
        }
        // For example, with lastSync = 1000, a local file modified at 1500 and every cloud file at
        // 1000 or earlier, the result is UPLOAD.
        val localChanged = local.values.any { it.lastModified() > lastSync }
        val cloudChanged = cloud.any { it.lastModified > lastSync }
        return when {
            localChanged && cloudChanged -> SyncAction.CONFLICT
            localChanged -> SyncAction.UPLOAD
            cloudChanged -> SyncAction.DOWNLOAD
            else -> SyncAction.NONE
        }
    }

    /** Syncs one save folder in the direction [determineSyncAction] gives; returns what it did. */
    suspend fun syncSaveDirectory(
        resolvedPath: String,
        dirname: String,
        clientId: String,
        clientSecret: String,
        lastSyncTimestamp: Long,
        preferredAction: String,
    ): SyncAction = withContext(Dispatchers.IO) {
        // One session serves the listing and every transfer of this call.
        val session = session(clientId, clientSecret)
        val local = localFiles(resolvedPath)
        val cloud = listCloudFiles(session, dirname)
        val action = decide(local, cloud, lastSyncTimestamp, preferredAction)
        when (action) {
            // A download rewrites every cloud file, changed or not; local files that are not in
            // the cloud are left in place.
            SyncAction.DOWNLOAD -> cloud.forEach {
                val target = File(resolvedPath, it.name)
                // Rejects a cloud name that resolves outside the folder, such as "../x", before
                // writing it; files written earlier in the loop remain.
                if (!target.canonicalPath.startsWith(File(resolvedPath).canonicalPath + File.separator)) {
                    throw IOException("Save file ${it.name} lies outside the save folder")
                }
                downloadFile(session, dirname, it, target)
            }
            // An upload sends every local file; cloud files with no local copy are not deleted.
            SyncAction.UPLOAD -> local.forEach { (name, file) -> uploadFile(session, dirname, name, file) }
            else -> Unit
        }
        // CONFLICT is returned as is, with nothing moved.
        action
    }

    /** The cloud files of each save folder; folders without any are left out. */
    suspend fun listGroups(dirs: List<GOGSaveDirectory>): List<Pair<GOGSaveDirectory, List<CloudFile>>> =
        dirs.map { it to listCloudFiles(session(it.clientId, it.clientSecret), it.name) }.filter { it.second.isNotEmpty() }

    /** Writes every cloud file of [dirs] into a zip on [out], as "<folder>/<file>"; returns how many. */
    suspend fun exportZip(dirs: List<GOGSaveDirectory>, out: OutputStream): Int = withContext(Dispatchers.IO) {
        var count = 0
        // finish writes the zip's central directory but does not close out; the caller still owns
        // the stream.
        val zip = ZipOutputStream(out)
        dirs.forEach { dir ->
            val session = session(dir.clientId, dir.clientSecret)
            listCloudFiles(session, dir.name).forEach { file ->
                zip.putNextEntry(ZipEntry("${dir.name}/${file.name}").apply { time = file.lastModified })
                // The response body streams straight into the open entry.
                fetch(session, dir.name, file) { it.copyTo(zip) }
                zip.closeEntry()
                count++
            }
        }
        zip.finish()
        count
    }

    private fun downloadFile(session: Session, dirname: String, file: CloudFile, target: File) {
        // Creates the parent folders needed by nested names such as "slot1/a.sav".
        target.parentFile?.mkdirs()
        fetch(session, dirname, file) { input -> target.outputStream().use { input.copyTo(it) } }
        // Gives the local copy the cloud's time, so later timestamp comparisons do not mistake the
        // download for a local change.
        target.setLastModified(file.lastModified)
    }

    /**
     * Calls consume only on a successful response, and closes the body stream afterwards.
     */
    private fun fetch(session: Session, dirname: String, file: CloudFile, consume: (InputStream) -> Unit) {
        val url = "${session.base}/$dirname/${file.name}"
        val request = Request.Builder().url(url).header("Authorization", "Bearer ${session.token}").build()
        gogHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw GOGHttpException(response.code, url)
            response.body!!.byteStream().use(consume)
        }
    }

    /**
     * PUTs the whole file with its local modification time as an ISO instant and its MD5 as Etag;
     * the file is read once for the hash and again for the body.
     */
    private fun uploadFile(session: Session, dirname: String, name: String, file: File) {
        val url = "${session.base}/$dirname/$name"
        val request = Request.Builder().url(url).header("Authorization", "Bearer ${session.token}")
            .header("X-Object-Meta-LocalLastModified", Instant.ofEpochMilli(file.lastModified()).toString())
            .header("Etag", GOGDownloadManager.md5(file.inputStream()))
            .put(file.asRequestBody()).build()
        gogHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw GOGHttpException(response.code, url)
        }
    }
}
