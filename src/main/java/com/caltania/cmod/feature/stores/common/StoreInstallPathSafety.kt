package com.caltania.cmod.feature.stores.common

import android.content.Context
import java.io.File

/**
 * Guards the recursive deletes of cancelled or uninstalled games against paths that hold more
 * than one game's files.
 */
object StoreInstallPathSafety {
    data class Result(val allowed: Boolean, val reason: String? = null)

    /**
     * Refuses a blank path, a top-level folder, a store's install root ([protectedRoots]) or any
     * folder holding one, and the app's own data folders or any folder holding them.
     */
    fun checkInstallDirDelete(context: Context?, path: String, protectedRoots: List<String>): Result {
        if (path.isBlank()) return Result(false, "install path is empty")
        val target = File(path).canonicalFile
        if ((target.toPath().nameCount) < 2) return Result(false, "'$target' is a top-level folder")
        val guarded = protectedRoots.filter { it.isNotBlank() }.map { File(it) } +
            listOfNotNull(context?.filesDir, context?.dataDir, context?.getExternalFilesDir(null))
        guarded.map { it.canonicalFile }.forEach { root ->
            if (root.toPath().startsWith(target.toPath())) {
                return Result(false, "'$target' holds the protected folder '$root'")
            }
        }
        return Result(true)
    }
}
