/*
 * Reads and writes a file manifest list from a ByteBuffer in a column-wise layout, where one field
 * is stored for every entry before the next field begins. read first creates empty FileManifest
 * entries from the count. It then fills them one field at a time, deriving each chunk part's file
 * offset and each file's size along the way. The version byte decides whether the MD5, MIME type
 * and SHA-256 columns are present. write emits the same column order and patches the section size
 * and each part size after their contents are written.
 */
package com.caltania.cmod.feature.stores.epic.service.manifest

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

data class FileManifestList(
    var version: Byte = 0,
    var size: Int = 0,
    var count: Int = 0,
    val elements: MutableList<FileManifest> = mutableListOf(),
) {
    companion object {
        /**
         * Rejects a negative count or one larger than the remaining bytes, so a corrupt count such
         * as 5000 with 100 bytes left throws instead of building a huge list.
         */
        private fun readCount(buffer: ByteBuffer): Int {
            val n = buffer.getInt()
            if (n < 0 || n > buffer.remaining()) {
                throw BufferUnderflowException()
            }
            return n
        }

        fun read(buffer: ByteBuffer): FileManifestList {
            val fml = FileManifestList()
            // The declared size is measured from the start of the size field itself, the same
            // point write measures from.
            val startPos = buffer.position()
            fml.size = buffer.getInt()
            fml.version = buffer.get()
            fml.count = readCount(buffer)

            // Entries are created up front so each following column loop fills the same objects in
            // the same order.
            for (x in 0 until fml.count) {
                fml.elements.add(FileManifest())
            }

            // Fields
            for (fm in fml.elements) {
                fm.filename = readFString(buffer)
            }
            for (fm in fml.elements) {
                fm.symlinkTarget = readFString(buffer)
            }
            for (fm in fml.elements) {
                buffer.get(fm.hash)
            }
            for (fm in fml.elements) {
                // Masking keeps the flags unsigned, so a stored byte of -1 becomes 255.
                fm.flags = buffer.get().toInt() and 0xFF
            }
            for (fm in fml.elements) {
                fm.installTags = MutableList(readCount(buffer)) { readFString(buffer) }
            }
            for (fm in fml.elements) {
                val partCount = readCount(buffer)
                // Each part's fileOffset is the sum of the earlier parts' sizes, and the final
                // total becomes fileSize; parts of 100 and 50 bytes get offsets 0 and 100 and a
                // fileSize of 150.
                var fileOffset = 0L
                for (x in 0 until partCount) {
                    val partStartPos = buffer.position()
                    val partSize = buffer.getInt()
                    val part =
                        ChunkPart(
                            guid = intArrayOf(buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.getInt()),
                            offset = buffer.getInt(),
                            size = buffer.getInt(),
                            fileOffset = fileOffset,
                        )
                    fm.chunkParts.add(part)
                    fileOffset += part.size
                    // A part reads 28 bytes; a larger declared part size skips the extra bytes,
                    // while a smaller one is ignored without rewinding.
                    if (buffer.position() - partStartPos < partSize) {
                        buffer.position(partStartPos + partSize)
                    }
                }
                fm.fileSize = fileOffset
            }
            if (fml.version >= 1) {
                for (fm in fml.elements) {
                    // A zero flag means no MD5 bytes follow, and hashMd5 keeps its existing
                    // contents.
                    val hasMd5 = buffer.getInt()
                    if (hasMd5 != 0) {
                        buffer.get(fm.hashMd5)
                    }
                }
                for (fm in fml.elements) {
                    fm.mimeType = readFString(buffer)
                }
            }
            if (fml.version >= 2) {
                for (fm in fml.elements) {
                    buffer.get(fm.hashSha256)
                }
            }
            // Repositioning to the declared end covers both unread trailing bytes and reading past
            // the declared end.
            val bytesRead = buffer.position() - startPos
            if (bytesRead != fml.size) {
                // Skip to the end of the declared section
                buffer.position(fml.size + startPos)
            }
            return fml
        }
    }

    /**
     * Built on first lookup only, so later changes to elements or filenames are not seen; with
     * duplicate filenames the last index wins.
     */
    private val pathMap: Map<String, Int> by lazy {
        elements.withIndex().associate { it.value.filename to it.index }
    }

    fun getFileByPath(path: String): FileManifest? {
        val index = pathMap[path]
        return index?.let { elements[it] }
    }

    fun write(buffer: ByteBuffer) {
        val startPos = buffer.position()
        val sizePos = buffer.position()
        // Absolute putInt at the end fills this in without moving the buffer position.
        buffer.putInt(0) // Will be updated with actual size
        buffer.put(version)
        buffer.putInt(elements.size)

        // Fields
        for (element in elements) {
            writeFString(buffer, element.filename)
        }

        for (element in elements) {
            writeFString(buffer, element.symlinkTarget)
        }

        for (element in elements) {
            buffer.put(element.hash)
        }

        for (element in elements) {
            buffer.put(element.flags.toByte())
        }

        for (fm in elements) {
            buffer.putInt(fm.installTags.size)
            for (tag in fm.installTags) {
                writeFString(buffer, tag)
            }
        }

        for (fm in elements) {
            buffer.putInt(fm.chunkParts.size)
            for (part in fm.chunkParts) {
                val partStartPos = buffer.position()
                val partSizePos = buffer.position()
                buffer.putInt(0) // Will be updated with actual size

                for (value in part.guid) {
                    buffer.putInt(value)
                }

                buffer.putInt(part.offset)
                buffer.putInt(part.size)

                val partEndPos = buffer.position()
                val partSize = partEndPos - partStartPos
                buffer.putInt(partSizePos, partSize)
            }
        }

        if (version >= 1) {
            for (fm in elements) {
                // A hash whose bytes are all zero is written as absent, with flag 0 and no hash
                // bytes.
                val hasMd5 = if (fm.hashMd5.any { it != 0.toByte() }) 1 else 0
                buffer.putInt(hasMd5)
                if (hasMd5 != 0) {
                    buffer.put(fm.hashMd5)
                }
            }

            for (element in elements) {
                writeFString(buffer, element.mimeType)
            }
        }

        if (version >= 2) {
            for (element in elements) {
                buffer.put(element.hashSha256)
            }
        }

        // Update size
        val endPos = buffer.position()
        // The size includes the 4-byte size field, which matches how read measures it.
        val size = endPos - startPos
        buffer.putInt(sizePos, size)
    }
}
