package com.caltania.cmod.feature.stores.epic.service.manifest

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.DeflaterOutputStream

/**
 * A chunk as stored on the CDN and in cloud storage: a 66-byte header (magic, version, header
 * size, data size, guid, rolling hash, storedAs, SHA-1, hash type, uncompressed size), then the
 * data, zlib-compressed when storedAs has bit 1.
 */
object ChunkFile {
    const val MAGIC = 0xB1FE3AA2.toInt()
    const val HEADER_SIZE = 66

    class Header(val dataSize: Int, val guid: IntArray, val hash: Long, val storedAs: Int, val shaHash: ByteArray, val uncompressedSize: Int)

    fun readHeader(bytes: ByteArray): Header {
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (b.getInt() != MAGIC) throw IllegalArgumentException("Not an Epic chunk")
        b.getInt()
        b.getInt()
        val dataSize = b.getInt()
        val guid = IntArray(4) { b.getInt() }
        val hash = b.getLong()
        val storedAs = b.get().toInt() and 0xFF
        val sha = ByteArray(20).also { b.get(it) }
        b.get()
        return Header(dataSize, guid, hash, storedAs, sha, b.getInt())
    }

    /** The data of a stored chunk. */
    fun decode(bytes: ByteArray): ByteArray {
        val header = readHeader(bytes)
        val data = bytes.copyOfRange(HEADER_SIZE, HEADER_SIZE + header.dataSize)
        return if (header.storedAs and 1 != 0) inflate(data, header.uncompressedSize) else data
    }

    /** The stored form of [data] as chunk [guid], compressed. */
    fun encode(guid: IntArray, hash: Long, data: ByteArray): ByteArray {
        val compressed = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(data) } }.toByteArray()
        val b = ByteBuffer.allocate(HEADER_SIZE + compressed.size).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(MAGIC)
        b.putInt(3)
        b.putInt(HEADER_SIZE)
        b.putInt(compressed.size)
        guid.forEach { b.putInt(it) }
        b.putLong(hash)
        b.put(1)
        b.put(MessageDigest.getInstance("SHA-1").digest(data))
        b.put(2)
        b.putInt(data.size)
        b.put(compressed)
        return b.array()
    }
}
