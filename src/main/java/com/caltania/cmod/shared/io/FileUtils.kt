package com.caltania.cmod.shared.io

import java.io.File

object FileUtils {
    /** The file's lines, or an empty list when there is no such file; a read error throws. */
    fun readLines(file: File): List<String> = if (file.isFile) file.readLines() else emptyList()

    /** Writes [text] over the file, creating its folder; false when that fails. */
    fun writeString(file: File, text: String): Boolean = runCatching {
        file.parentFile?.mkdirs()
        file.writeText(text)
    }.isSuccess
}
