package com.caltania.cmod.runtime.system

import android.content.Context
import androidx.preference.PreferenceManager
import io.airlift.compress.zstd.ZstdInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.tukaani.xz.XZInputStream
import java.io.BufferedInputStream
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Files

/**
 * The system image: the Linux root the runtime runs in, unpacked under the app's files folder
 * (imagefs). It is installed from a tar archive, compressed with xz or zstd, that is downloaded
 * from the URL the settings hold.
 */
class ImageFs private constructor(val rootDir: File) {
    /** True once an archive was unpacked completely. */
    fun isValid(): Boolean = rootDir.isDirectory

    /**
     * Unpacks [archive] into a scratch folder, telling [onProgress] the percent of the archive
     * read, and puts it in place of the current image only when every entry was written.
     */
    fun install(archive: File, onProgress: (Int) -> Unit) {
        val tmpDir = File(rootDir.parentFile, rootDir.name + ".tmp")
        tmpDir.deleteRecursively()
        val root = tmpDir.absoluteFile.also { it.mkdirs() }
        val size = archive.length().coerceAtLeast(1)
        var read = 0L
        val counting = object : FilterInputStream(archive.inputStream()) {
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                val n = super.read(b, off, len)
                if (n > 0) {
                    read += n
                    onProgress((read * 100 / size).toInt())
                }
                return n
            }
        }
        try {
            counting.use {
                val tar = TarArchiveInputStream(decompress(BufferedInputStream(counting)))
                while (true) {
                    val entry = tar.nextEntry ?: break
                    val target = File(root, entry.name)
                    check(target.toPath().normalize().startsWith(root.toPath())) { "Entry ${entry.name} lies outside the image folder" }
                    when {
                        entry.isDirectory -> target.mkdirs()
                        entry.isSymbolicLink -> {
                            target.parentFile?.mkdirs()
                            Files.createSymbolicLink(target.toPath(), File(entry.linkName).toPath())
                        }
                        entry.isFile -> {
                            target.parentFile?.mkdirs()
                            target.outputStream().use { tar.copyTo(it) }
                            if (entry.mode and 0b001_000_000 != 0) target.setExecutable(true)
                        }
                    }
                }
            }
            rootDir.deleteRecursively()
            check(tmpDir.renameTo(rootDir)) { "Cannot move the image into $rootDir" }
        } finally {
            tmpDir.deleteRecursively()
        }
    }

    private fun decompress(input: BufferedInputStream): InputStream {
        val magic = ByteArray(4)
        input.mark(magic.size)
        val n = input.readNBytes(magic, 0, magic.size)
        input.reset()
        return if (n == 4 && magic.contentEquals(ZSTD_MAGIC)) ZstdInputStream(input) else XZInputStream(input)
    }

    companion object {
        /** Setting (default SharedPreferences) holding the URL of the system image archive. */
        const val PREF_IMAGEFS_URL = "imagefs_url"

        private val ZSTD_MAGIC = byteArrayOf(0x28, 0xB5.toByte(), 0x2F, 0xFD.toByte())

        fun find(context: Context): ImageFs = ImageFs(File(context.filesDir, "imagefs"))

        /** The system image's URL, from settings; empty when none is set. */
        fun getImageUrl(context: Context): String =
            PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_IMAGEFS_URL, "").orEmpty()
    }
}
