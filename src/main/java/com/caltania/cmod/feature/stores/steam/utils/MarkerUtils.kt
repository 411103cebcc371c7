package com.caltania.cmod.feature.stores.steam.utils

import com.caltania.cmod.feature.stores.steam.enums.Marker
import java.io.File

/**
 * Reads and writes the [Marker] files in a game's install directory.
 */
object MarkerUtils {
    /** True when the marker file exists afterwards; the directory is created if missing. */
    fun addMarker(path: String, marker: Marker): Boolean {
        val dir = File(path)
        if (!dir.isDirectory && !dir.mkdirs()) return false
        val file = File(dir, marker.fileName)
        return file.exists() || file.createNewFile()
    }

    /** True when the marker file is gone afterwards, whether or not it existed. */
    fun removeMarker(path: String, marker: Marker): Boolean {
        val file = File(path, marker.fileName)
        return !file.exists() || file.delete()
    }

    fun hasMarker(path: String, marker: Marker): Boolean = File(path, marker.fileName).isFile
}
