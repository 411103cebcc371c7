package com.caltania.cmod.runtime.container

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * A .desktop launcher in a container's Desktop folder. The [Desktop Entry] section names and starts
 * the program; the [Extra Data] section holds the app's own key=value extras (game source, ids,
 * paths, artwork).
 */
class Shortcut(val container: Container, val file: File) {
    /** The Name= entry, or the file's name without .desktop when there is none. */
    val name: String

    /** The Icon= entry: the name of a PNG in the container's icon theme folders. */
    private val iconName: String

    private val extras = LinkedHashMap<String, String>()

    init {
        var name = ""
        var iconName = ""
        var section = ""
        for (line in file.readLines()) {
            val trimmed = line.trim()
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                section = trimmed
                continue
            }
            val eq = trimmed.indexOf('=')
            if (eq <= 0) continue
            val key = trimmed.substring(0, eq)
            val value = trimmed.substring(eq + 1)
            when (section) {
                DESKTOP_ENTRY -> when (key) {
                    "Name" -> name = value
                    "Icon" -> iconName = value
                }
                EXTRA_DATA -> extras[key] = value
            }
        }
        this.name = name.ifEmpty { file.name.removeSuffix(".desktop") }
        this.iconName = iconName
    }

    /** The launcher's icon, the largest one the container's icon theme holds, or null. */
    val icon: Bitmap?
        get() {
            if (iconName.isEmpty()) return null
            val sizes = File(container.rootDir, ".local/share/icons/hicolor").listFiles() ?: return null
            val png = sizes.map { File(it, "apps/$iconName.png") }.filter { it.isFile }
                .maxByOrNull { it.parentFile!!.parentFile!!.name.substringBefore('x').toIntOrNull() ?: 0 }
            return png?.let { BitmapFactory.decodeFile(it.path) }
        }

    /** The extra named [name], or [fallback] when the launcher has none. */
    @JvmOverloads
    fun getExtra(name: String, fallback: String = ""): String = extras[name] ?: fallback

    /** Sets an extra, or removes it when [value] is null or empty; [saveData] writes it out. */
    fun putExtra(name: String, value: String?) {
        if (value.isNullOrEmpty()) extras.remove(name) else extras[name] = value
    }

    /**
     * Writes the extras into the file as its [Extra Data] section. The rest of the file is read
     * again and kept as it is on disk, so edits made to it since this launcher was read stay.
     */
    fun saveData() {
        val kept = StringBuilder()
        var inExtras = false
        for (line in file.readLines()) {
            val trimmed = line.trim()
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) inExtras = trimmed == EXTRA_DATA
            if (!inExtras) kept.append(line).append('\n')
        }
        val text = StringBuilder(kept.toString().trimEnd()).append("\n\n").append(EXTRA_DATA).append('\n')
        for ((key, value) in extras) text.append(key).append('=').append(value).append('\n')
        file.writeText(text.toString())
    }

    private companion object {
        const val DESKTOP_ENTRY = "[Desktop Entry]"
        const val EXTRA_DATA = "[Extra Data]"
    }
}
