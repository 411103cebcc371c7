/*
 * Reads and writes Epic build manifests. parse picks the JSON or binary form by the first byte,
 * read unpacks and checks the raw bytes, and parseContents decodes the four sections in a fixed
 * order: meta, chunk list, file list, custom fields. Each section begins with its own byte size,
 * so readSection can skip fields it does not read and writeSection backfills the size once a
 * section is written. serialize writes the sections in the same order and always stores them
 * compressed under a fresh header.
 */
package com.caltania.cmod.feature.stores.epic.service.manifest

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * A build manifest of an Epic app: its meta data, the chunks the build is cut into and the files
 * assembled from them. [read] takes the raw bytes, [parseContents] fills the sections.
 */
abstract class EpicManifest {
    /**
     * Holds the decompressed body between read and parseContents, and is emptied once the sections
     * are parsed.
     */
    var data: ByteArray = ByteArray(0)
    var storedAs: Int = 0
    var version: Int = 18
    var headerSize: Int = HEADER_SIZE
    var meta: ManifestMeta = ManifestMeta()
    var chunkDataList: ChunkDataList = ChunkDataList()
    var fileManifestList: FileManifestList = FileManifestList()
    var customFields: CustomFields = CustomFields()

    /**
     * Must run before parseContents, since it fills data.
     */
    abstract fun read(data: ByteArray)

    /**
     * Can run only once after read: it consumes data, so a second call would find an empty body.
     */
    abstract fun parseContents()

    abstract fun serialize(): ByteArray

    /** Folder of the CDN that holds this build's chunks, by manifest version. */
    val chunkDir: String
        get() = when {
            // The manifest version picks the folder: 18 gives ChunksV4, 6 to 14 give ChunksV3, 3
            // to 5 give ChunksV2, and anything lower gives Chunks.
            version >= 15 -> "ChunksV4"
            version >= 6 -> "ChunksV3"
            version >= 3 -> "ChunksV2"
            else -> "Chunks"
        }

    companion object {
        const val MAGIC = 0x44BEC00C
        const val HEADER_SIZE = 41

        /** Reads [bytes] as a JSON manifest when they start with '{', else as a binary one. */
        fun parse(bytes: ByteArray): EpicManifest {
            // Empty input takes the binary path, where the first getInt throws
            // BufferUnderflowException.
            val manifest = if (bytes.isNotEmpty() && bytes[0] == '{'.code.toByte()) JsonManifest() else BinaryManifest()
            manifest.read(bytes)
            manifest.parseContents()
            return manifest
        }
    }
}

/** The binary manifest: a header, then the four sections, zlib-compressed when storedAs has bit 1. */
class BinaryManifest : EpicManifest() {
    override fun read(data: ByteArray) {
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        // The header is read in this field order: magic, header size, two sizes, SHA-1, storedAs,
        // version.
        if (buffer.getInt() != MAGIC) throw IllegalArgumentException("Not an Epic manifest")
        headerSize = buffer.getInt()
        val sizeUncompressed = buffer.getInt()
        val sizeCompressed = buffer.getInt()
        val sha = ByteArray(20).also { buffer.get(it) }
        storedAs = buffer.get().toInt() and 0xFF
        version = buffer.getInt()
        // Jumps to the declared header size, so a longer header with extra fields is skipped.
        buffer.position(headerSize)
        // sizeCompressed bytes are read even when the body is stored uncompressed, so in that case
        // it must equal the body's length.
        val body = ByteArray(sizeCompressed).also { buffer.get(it) }
        this.data = if (storedAs and 1 != 0) inflate(body, sizeUncompressed) else body
        // The SHA-1 covers the decompressed body, so the check runs after inflate.
        if (!MessageDigest.getInstance("SHA-1").digest(this.data).contentEquals(sha)) {
            throw IllegalArgumentException("Manifest hash mismatch")
        }
    }

    override fun parseContents() {
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        meta = ManifestMeta.read(buffer)
        chunkDataList = ChunkDataList.read(buffer)
        fileManifestList = FileManifestList.read(buffer)
        customFields = CustomFields.read(buffer)
        // The body is no longer needed once the sections are parsed, so it is released.
        data = ByteArray(0)
    }

    override fun serialize(): ByteArray {
        // A fixed 64 MiB scratch buffer: a body larger than this throws BufferOverflowException.
        val body = ByteBuffer.allocate(64 * 1024 * 1024).order(ByteOrder.LITTLE_ENDIAN)
        meta.write(body)
        chunkDataList.write(body)
        fileManifestList.write(body)
        customFields.write(body)
        // Only the bytes actually written, up to the buffer's position.
        val raw = body.array().copyOf(body.position())
        val compressed = ByteArrayOutputStream().also { out ->
            val deflater = Deflater()
            deflater.setInput(raw)
            deflater.finish()
            val buf = ByteArray(65536)
            // Drains the deflater in 64 KiB steps until it reports that all input is compressed.
            while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf))
            deflater.end()
        }.toByteArray()
        // The header written here is 4+4+4+4+20+1+4 = 41 bytes, which matches HEADER_SIZE.
        val out = ByteBuffer.allocate(HEADER_SIZE + compressed.size).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(MAGIC)
        out.putInt(HEADER_SIZE)
        out.putInt(raw.size)
        out.putInt(compressed.size)
        out.put(MessageDigest.getInstance("SHA-1").digest(raw))
        // storedAs 1 marks the body as compressed, and this method always compresses it.
        out.put(1)
        out.putInt(version)
        out.put(compressed)
        return out.array()
    }
}

/**
 * Inflates into exactly size bytes and throws unless exactly size bytes came out.
 */
internal fun inflate(body: ByteArray, size: Int): ByteArray {
    val inflater = Inflater()
    inflater.setInput(body)
    val out = ByteArray(size)
    var done = 0
    while (done < size && !inflater.finished()) {
        val n = inflater.inflate(out, done, size - done)
        // Stops when no bytes came out and the inflater needs more input or a dictionary, so a
        // truncated stream cannot loop forever.
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
        done += n
    }
    inflater.end()
    if (done != size) throw IllegalArgumentException("Inflated $done of $size bytes")
    return out
}

/** Reads an Unreal FString: a length with the terminating zero, negative for UTF-16. */
fun readFString(buffer: ByteBuffer): String {
    // The length counts the terminating zero, in bytes for ASCII and in two-byte units for UTF-16
    // when negative.
    val length = buffer.getInt()
    return when {
        length == 0 -> ""
        length < 0 -> {
            val bytes = ByteArray(-length * 2).also { buffer.get(it) }
            // For a length of -4, eight bytes are read and the last two, the terminating zero, are
            // dropped, leaving three UTF-16 characters.
            String(bytes, 0, bytes.size - 2, Charsets.UTF_16LE)
        }
        else -> {
            val bytes = ByteArray(length).also { buffer.get(it) }
            // For a length of 4, four bytes are read and the last one, the terminating zero, is
            // dropped, leaving "abc".
            String(bytes, 0, length - 1, Charsets.US_ASCII)
        }
    }
}

/**
 * Writes what readFString reads: a string with every character below 128 goes out as ASCII, and
 * any other character switches the whole string to UTF-16.
 */
fun writeFString(buffer: ByteBuffer, value: String) {
    if (value.isEmpty()) {
        buffer.putInt(0)
    } else if (value.all { it.code < 128 }) {
        // "abc" is written as length 4, the three bytes, then a zero byte.
        buffer.putInt(value.length + 1)
        buffer.put(value.toByteArray(Charsets.US_ASCII))
        buffer.put(0)
    } else {
        // The length counts UTF-16 units, which is what String.length counts, plus one for the
        // terminating two-byte zero.
        buffer.putInt(-(value.length + 1))
        buffer.put(value.toByteArray(Charsets.UTF_16LE))
        buffer.putShort(0)
    }
}

/** Runs [block] over a section that starts with its own size and skips to its declared end. */
private inline fun <T> readSection(buffer: ByteBuffer, block: (Int) -> T): T {
    // The section size counts its own four-byte size field, so a 100-byte section starting at 41
    // ends at 141.
    val start = buffer.position()
    val size = buffer.getInt()
    val result = block(size)
    // Moves to the declared end whatever block read, so fields a newer version adds at the end of
    // a section are skipped.
    buffer.position(start + size)
    return result
}

/**
 * A zero size is written first and then overwritten in place with the section's full length, its
 * size field included.
 */
private inline fun writeSection(buffer: ByteBuffer, block: () -> Unit) {
    val start = buffer.position()
    buffer.putInt(0)
    block()
    buffer.putInt(start, buffer.position() - start)
}

/** The build's name, version and launch command. */
class ManifestMeta(
    var featureLevel: Int = 18,
    var appName: String = "",
    var buildVersion: String = "",
    var launchExe: String = "",
    var launchCommand: String = "",
) {
    /**
     * Field order must mirror read below.
     */
    fun write(buffer: ByteBuffer) = writeSection(buffer) {
        // One leading byte, written as zero and skipped by read.
        buffer.put(0)
        buffer.putInt(featureLevel)
        // The file-data flag and the app id, which nothing reads.
        buffer.put(0)
        buffer.putInt(0)
        writeFString(buffer, appName)
        writeFString(buffer, buildVersion)
        writeFString(buffer, launchExe)
        writeFString(buffer, launchCommand)
    }

    companion object {
        /**
         * Kotlin evaluates constructor arguments left to right, so the four strings are read in
         * the order they were written.
         */
        fun read(buffer: ByteBuffer): ManifestMeta = readSection(buffer) {
            buffer.get()
            val featureLevel = buffer.getInt()
            // Skips the file-data flag and the app id.
            buffer.get()
            buffer.getInt()
            ManifestMeta(featureLevel, readFString(buffer), readFString(buffer), readFString(buffer), readFString(buffer))
        }
    }
}

/** One chunk of the build: [windowSize] bytes once decompressed, [fileSize] bytes on the CDN. */
class ChunkInfo(
    val guid: IntArray = IntArray(4),
    var hash: Long = 0L,
    var shaHash: ByteArray = ByteArray(20),
    var groupNum: Int = 0,
    var windowSize: Long = 0L,
    var fileSize: Long = 0L,
) {
    /**
     * Computed anew on each access.
     */
    val guidStr: String get() = guidString(guid)

    /** Path of the chunk under the CDN base, e.g. ChunksV4/07/00000000DEADBEEF_<guid>.chunk. */
    fun getPath(chunkDir: String): String = "%s/%02d/%016X_%s.chunk".format(chunkDir, groupNum, hash, guidStr)
}

/**
 * Each of the four ints becomes eight uppercase hex digits, giving 32 characters: [1, 255, 0, 16]
 * gives 00000001000000FF0000000000000010.
 */
fun guidString(guid: IntArray): String = guid.joinToString("") { "%08X".format(it) }

/**
 * Chunks are stored field by field, not chunk by chunk: every guid, then every hash, SHA-1, group,
 * window size and file size.
 */
class ChunkDataList(
    var version: Byte = 0,
    val elements: MutableList<ChunkInfo> = mutableListOf(),
) {
    /**
     * Built on the first lookup, so chunks added to elements after that are not found by
     * getChunkByGuid.
     */
    private val byGuid: Map<String, ChunkInfo> by lazy { elements.associateBy { it.guidStr } }

    fun getChunkByGuid(guid: String): ChunkInfo? = byGuid[guid]

    fun write(buffer: ByteBuffer) = writeSection(buffer) {
        buffer.put(version)
        buffer.putInt(elements.size)
        elements.forEach { c -> c.guid.forEach { buffer.putInt(it) } }
        elements.forEach { buffer.putLong(it.hash) }
        elements.forEach { buffer.put(it.shaHash) }
        elements.forEach { buffer.put(it.groupNum.toByte()) }
        // Written as a four-byte int; read below treats it as unsigned, so values up to 2^32 - 1
        // round-trip.
        elements.forEach { buffer.putInt(it.windowSize.toInt()) }
        elements.forEach { buffer.putLong(it.fileSize) }
    }

    companion object {
        /**
         * Each of the six field passes must run in this order, matching write.
         */
        fun read(buffer: ByteBuffer): ChunkDataList = readSection(buffer) {
            val list = ChunkDataList(buffer.get())
            val count = buffer.getInt()
            repeat(count) { list.elements.add(ChunkInfo()) }
            list.elements.forEach { c -> for (i in 0 until 4) c.guid[i] = buffer.getInt() }
            list.elements.forEach { it.hash = buffer.getLong() }
            list.elements.forEach { buffer.get(it.shaHash) }
            // The group is read as an unsigned byte, so 200 stays 200 instead of -56, and it names
            // the chunk's folder in getPath.
            list.elements.forEach { it.groupNum = buffer.get().toInt() and 0xFF }
            // Read as unsigned, so a stored 0xFFFFFFFF becomes 4294967295 rather than -1.
            list.elements.forEach { it.windowSize = buffer.getInt().toLong() and 0xFFFFFFFFL }
            list.elements.forEach { it.fileSize = buffer.getLong() }
            list
        }
    }
}

/** One file of the build and the chunk parts it is assembled from, in order. */
class FileManifest {
    /**
     * A path relative to the install folder, used as the key when builds are compared.
     */
    var filename: String = ""
    var symlinkTarget: String = ""
    /**
     * The file's SHA-1, which update and verify compare with contentEquals.
     */
    var hash: ByteArray = ByteArray(20)
    var flags: Int = 0
    var installTags: MutableList<String> = mutableListOf()
    /**
     * Parts are written in order at their fileOffset to rebuild the file.
     */
    var chunkParts: MutableList<ChunkPart> = mutableListOf()
    /**
     * Matched against the file's length on disk when verifying.
     */
    var fileSize: Long = 0L
    var hashMd5: ByteArray = ByteArray(16)
    var mimeType: String = ""
    var hashSha256: ByteArray = ByteArray(32)
}

/** [size] bytes at [offset] of chunk [guid], written at [fileOffset] of the file. */
class ChunkPart(
    val guid: IntArray,
    val offset: Int,
    val size: Int,
    val fileOffset: Long,
) {
    /**
     * The same 32-character form as ChunkInfo.guidStr, so a part can be matched to its chunk.
     */
    val guidStr: String get() = guidString(guid)
}

/**
 * Insertion order is kept, so the keys and values written as two separate lists stay paired.
 */
class CustomFields(
    val fields: MutableMap<String, String> = linkedMapOf(),
) {
    /**
     * All keys are written first, then all values, in the map's order.
     */
    fun write(buffer: ByteBuffer) = writeSection(buffer) {
        buffer.put(0)
        buffer.putInt(fields.size)
        fields.keys.forEach { writeFString(buffer, it) }
        fields.values.forEach { writeFString(buffer, it) }
    }

    companion object {
        /**
         * Keys and values are zipped by position, so a key list and value list of the same count
         * rebuild the original pairs.
         */
        fun read(buffer: ByteBuffer): CustomFields = readSection(buffer) {
            buffer.get()
            val count = buffer.getInt()
            val keys = List(count) { readFString(buffer) }
            val values = List(count) { readFString(buffer) }
            CustomFields(keys.zip(values).toMap(LinkedHashMap()))
        }
    }
}
