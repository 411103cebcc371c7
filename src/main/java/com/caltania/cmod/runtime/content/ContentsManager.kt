package com.caltania.cmod.runtime.content

import android.content.Context
import android.net.Uri
import androidx.preference.PreferenceManager
import io.airlift.compress.zstd.ZstdInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.tukaani.xz.XZInputStream
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream

/**
 * The installed content packages under the app's files folder (contents/<type>/<type>-<version>-
 * <code>), and the remote catalogue of those that can be downloaded.
 *
 * A package is a tar archive, plain or compressed with xz (.txz) or zstd (.tzst), that holds a
 * profile.json at its root (see [ContentProfile]). Installing takes two steps, each ending in the
 * callback: [extraContentFile] unpacks the archive and reads the profile, then
 * [finishInstallContent] checks the profile against what is installed and what was unpacked, and
 * moves the package into place. Both run on the caller's thread.
 */
class ContentsManager(private val context: Context) {
    enum class InstallFailedReason {
        ERROR_BADTAR,
        ERROR_NOPROFILE,
        ERROR_BADPROFILE,
        ERROR_EXIST,
        ERROR_MISSINGFILES,
        ERROR_UNTRUSTPROFILE,
        ERROR_UNKNOWN,
    }

    interface OnInstallFinishedCallback {
        fun onFailed(reason: InstallFailedReason, e: Exception?)
        fun onSucceed(profile: ContentProfile)
    }

    /** Told of the unpacking, per file or, when it prefers, in bytes. */
    interface OnExtractionProgressListener {
        fun prefersByteProgress(): Boolean
        fun onProgress(filesExtracted: Int, currentFileName: String)
        fun onByteProgress(bytesExtracted: Long)
    }

    private val contentsDir = File(context.filesDir, "contents")
    private val tmpDir = File(context.cacheDir, "contents_tmp")
    private val aliasFile = File(contentsDir, "remote_aliases.json")

    private var installedProfiles: List<ContentProfile> = emptyList()
    private var remoteProfiles: List<ContentProfile> = emptyList()

    init {
        syncContents()
    }

    /** Reads the installed profiles from disk again. */
    fun syncContents() {
        val aliased = readAliases().let { aliases -> aliases.keys().asSequence().map { aliases.getString(it) }.toSet() }
        installedProfiles = ContentProfile.ContentType.entries.flatMap { type ->
            File(contentsDir, type.typeName).listFiles().orEmpty().mapNotNull { dir ->
                runCatching { ContentProfile.fromJson(JSONObject(File(dir, PROFILE_FILE).readText())) }.getOrNull()
                    ?.takeIf { it.type == type && entryName(it) == dir.name }
                    ?.let { it.copy(isInstalled = true, remoteUrl = null, isOfficial = dir.name in aliased) }
            }
        }
    }

    /** The installed profiles of [type], then the remote ones of that type that are not installed. */
    fun getProfiles(type: ContentProfile.ContentType): List<ContentProfile> {
        val aliases = readAliases()
        val installed = installedProfiles.filter { it.type == type }
        val installedNames = installed.map { entryName(it) }.toSet()
        return installed + remoteProfiles.filter {
            it.type == type && entryName(it) !in installedNames && aliases.optString(it.remoteUrl) !in installedNames
        }
    }

    /** Replaces the remote catalogue with the profiles of [json], an array of profiles with a remoteUrl each. */
    fun setRemoteProfiles(json: String) {
        val array = JSONArray(json)
        remoteProfiles = List(array.length()) { ContentProfile.fromJson(array.getJSONObject(it)).copy(isOfficial = true) }
            .filter { it.remoteUrl != null }
    }

    /** Records that the package at [remoteUrl] is installed as [profile], whatever its name there. */
    fun registerRemoteProfileAlias(remoteUrl: String, profile: ContentProfile) {
        contentsDir.mkdirs()
        aliasFile.writeText(readAliases().put(remoteUrl, entryName(profile)).toString())
    }

    private fun readAliases(): JSONObject =
        if (aliasFile.isFile) runCatching { JSONObject(aliasFile.readText()) }.getOrDefault(JSONObject()) else JSONObject()

    /** The folder an installed [profile] lives in. */
    fun getInstallDir(profile: ContentProfile): File = File(File(contentsDir, profile.type.typeName), entryName(profile))

    /**
     * Unpacks the package at [uri] into a scratch folder and reads its profile. Throws when the
     * URI cannot be opened; every fault of the archive itself goes to [callback].
     */
    fun extraContentFile(uri: Uri, callback: OnInstallFinishedCallback, listener: OnExtractionProgressListener?) {
        val input = context.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("Cannot open $uri")
        tmpDir.deleteRecursively()
        tmpDir.mkdirs()
        try {
            input.use { extractTar(decompress(BufferedInputStream(input)), listener) }
        } catch (e: Exception) {
            callback.onFailed(InstallFailedReason.ERROR_BADTAR, e)
            return
        }
        val profileFile = File(tmpDir, PROFILE_FILE)
        if (!profileFile.isFile) {
            callback.onFailed(InstallFailedReason.ERROR_NOPROFILE, null)
            return
        }
        val profile = try {
            ContentProfile.fromJson(JSONObject(profileFile.readText()))
        } catch (e: Exception) {
            callback.onFailed(InstallFailedReason.ERROR_BADPROFILE, e)
            return
        }
        callback.onSucceed(profile)
    }

    /** Picks the decompressor by the stream's magic bytes; anything else is read as plain tar. */
    private fun decompress(input: BufferedInputStream): InputStream {
        val magic = ByteArray(6)
        input.mark(magic.size)
        var read = 0
        while (read < magic.size) {
            val n = input.read(magic, read, magic.size - read)
            if (n < 0) break
            read += n
        }
        input.reset()
        return when {
            read == 6 && magic.contentEquals(XZ_MAGIC) -> XZInputStream(input)
            read >= 4 && magic.copyOf(4).contentEquals(ZSTD_MAGIC) -> ZstdInputStream(input)
            else -> input
        }
    }

    private fun extractTar(input: InputStream, listener: OnExtractionProgressListener?) {
        val byBytes = listener?.prefersByteProgress() == true
        val root = tmpDir.canonicalFile
        var files = 0
        var bytes = 0L
        val tar = TarArchiveInputStream(input)
        while (true) {
            val entry = tar.nextEntry ?: break
            val target = File(root, entry.name).canonicalFile
            if (target != root && !target.path.startsWith(root.path + File.separator)) throw IllegalArgumentException("Entry outside archive root: ${entry.name}")
            if (entry.isDirectory) {
                target.mkdirs()
                continue
            }
            if (!entry.isFile) continue
            target.parentFile?.mkdirs()
            target.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = tar.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    bytes += n
                    if (byBytes) listener?.onByteProgress(bytes)
                }
            }
            files++
            if (!byBytes) listener?.onProgress(files, entry.name)
        }
        if (files == 0) throw IllegalArgumentException("Empty or unreadable archive")
    }

    /**
     * Installs the package [extraContentFile] unpacked for [profile]: refused when that version is
     * installed already, when a listed file would lie outside the package, or when one is missing.
     */
    fun finishInstallContent(profile: ContentProfile, callback: OnInstallFinishedCallback) {
        val installDir = getInstallDir(profile)
        if (installDir.exists()) {
            callback.onFailed(InstallFailedReason.ERROR_EXIST, null)
            return
        }
        val root = tmpDir.canonicalFile
        val listed = profile.fileList.map { File(root, it).canonicalFile }
        if (profile.fileList.any { File(it).isAbsolute } || listed.any { !it.path.startsWith(root.path + File.separator) }) {
            callback.onFailed(InstallFailedReason.ERROR_UNTRUSTPROFILE, null)
            return
        }
        if (listed.any { !it.exists() }) {
            callback.onFailed(InstallFailedReason.ERROR_MISSINGFILES, null)
            return
        }
        try {
            installDir.parentFile!!.mkdirs()
            if (!tmpDir.renameTo(installDir)) {
                tmpDir.copyRecursively(installDir)
                tmpDir.deleteRecursively()
            }
        } catch (e: Exception) {
            installDir.deleteRecursively()
            callback.onFailed(InstallFailedReason.ERROR_UNKNOWN, e)
            return
        }
        syncContents()
        callback.onSucceed(installedProfiles.firstOrNull { entryName(it) == installDir.name && it.type == profile.type } ?: profile.copy(isInstalled = true))
    }

    /** Deletes an installed package and forgets the remote URLs tied to it. */
    fun removeContent(profile: ContentProfile) {
        val name = entryName(profile)
        getInstallDir(profile).deleteRecursively()
        val aliases = readAliases()
        aliases.keys().asSequence().toList().filter { aliases.getString(it) == name }.forEach { aliases.remove(it) }
        if (aliasFile.isFile) aliasFile.writeText(aliases.toString())
        syncContents()
    }

    companion object {
        /** The file at a package's root that describes it. */
        const val PROFILE_FILE = "profile.json"

        /** Setting (default SharedPreferences) holding the URL of the remote catalogue. */
        const val PREF_CONTENTS_URL = "contents_url"

        private val XZ_MAGIC = byteArrayOf(0xFD.toByte(), '7'.code.toByte(), 'z'.code.toByte(), 'X'.code.toByte(), 'Z'.code.toByte(), 0)
        private val ZSTD_MAGIC = byteArrayOf(0x28, 0xB5.toByte(), 0x2F, 0xFD.toByte())

        /** The name a profile is installed, and its Wine version recorded, under: e.g. "wine-9.0-1". */
        fun entryName(profile: ContentProfile): String =
            "${profile.type.typeName.lowercase()}-${profile.verName}-${profile.verCode}"

        /** The remote catalogue's URL, from settings; empty when none is set. */
        fun getContentsUrl(context: Context): String =
            PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_CONTENTS_URL, "").orEmpty()
    }
}
