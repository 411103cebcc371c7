package com.caltania.cmod.shared.io

import java.io.File
import java.util.Locale

object StorageUtils {
    /** Total size of the files under [path]; 0 when it does not exist. */
    fun getFolderSize(path: String): Long =
        File(path).walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** Size in powers of 1024, as "1.5 GB". */
    fun formatBinarySize(bytes: Long): String = format(bytes, 1024.0)

    /** Size in powers of 1000, as "1.5 GB". */
    fun formatDecimalSize(bytes: Long): String = format(bytes, 1000.0)

    /** A transfer rate given in bytes per second, shown in bits per second, as "12.0 Mbps". */
    fun formatBitsPerSecond(bytesPerSecond: Long): String {
        var value = bytesPerSecond * 8.0
        var unit = 0
        while (value >= 1000 && unit < BIT_UNITS.lastIndex) {
            value /= 1000
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, BIT_UNITS[unit])
    }

    private val SIZE_UNITS = arrayOf("B", "KB", "MB", "GB", "TB")
    private val BIT_UNITS = arrayOf("bps", "Kbps", "Mbps", "Gbps")

    private fun format(bytes: Long, base: Double): String {
        if (bytes < base) return "${bytes.coerceAtLeast(0)} B"
        var value = bytes.toDouble()
        var unit = 0
        while (value >= base && unit < SIZE_UNITS.lastIndex) {
            value /= base
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, SIZE_UNITS[unit])
    }
}
