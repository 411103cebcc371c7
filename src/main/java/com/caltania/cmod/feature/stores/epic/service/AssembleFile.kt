/*
 * Rebuilds one installed file by appending, in chunkParts order, a byte range from each
 * decompressed chunk in chunkCacheDir, where chunks sit under their bare guidStr name as
 * downloadChunk leaves them. An unsafe path, a missing chunk or a chunk shorter than its part
 * gives a failed Result. Any thrown exception is logged and also returned as a failure.
 */
package com.caltania.cmod.feature.stores.epic.service

import com.caltania.cmod.feature.stores.epic.service.manifest.FileManifest
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import timber.log.Timber

suspend fun EpicDownloadManager.assembleFile(
    fileManifest: FileManifest,
    chunkCacheDir: File,
    installDir: File,
): Result<File> {
    return try {
        val outputFile = File(installDir, fileManifest.filename)
        val baseDir = installDir.canonicalFile
        // Canonical paths resolve ".." and links, so a filename such as "../x" lands outside
        // installDir and is refused before anything is written.
        if (!outputFile.canonicalFile.toPath().startsWith(baseDir.toPath())) {
            return Result.failure(Exception("File path outside install directory: ${fileManifest.filename}"))
        }
        outputFile.parentFile?.mkdirs()

        FileOutputStream(outputFile).use { out ->
            for (chunkPart in fileManifest.chunkParts) {
                val chunkFile = File(chunkCacheDir, chunkPart.guidStr)
                if (!chunkFile.exists()) {
                    return Result.failure(Exception("Chunk file missing: ${chunkPart.guidStr}"))
                }

                FileInputStream(chunkFile).use { inp ->
                    inp.skip(chunkPart.offset.toLong())
                    val buffer = ByteArray(65536)
                    var remaining = chunkPart.size.toLong()
                    while (remaining > 0) {
                        // Reads at most one buffer at a time: a part size of 100,000 reads 65,536
                        // bytes and then 34,464 bytes.
                        val toRead = minOf(remaining, buffer.size.toLong()).toInt()
                        val count = inp.read(buffer, 0, toRead)
                        if (count == -1) {
                            return Result.failure(Exception("Chunk file too short: ${chunkPart.guidStr}"))
                        }
                        out.write(buffer, 0, count)
                        remaining -= count
                    }
                }
            }
        }

        Result.success(outputFile)
    } catch (e: Exception) {
        Timber.tag("Epic").e(e, "Failed to assemble file ${fileManifest.filename}")
        Result.failure(e)
    }
}
