package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.shortcuts.LibraryShortcutArtwork
import com.caltania.cmod.runtime.container.Shortcut

import java.io.File

/**
 * Resolves the on-disk file backing a shortcut's customized game-card
 * artwork, if one was set and the file exists.
 */
internal class CustomHeroFileLambda(private val shortcut: Shortcut?) {
    /**
     * Null when there is no shortcut, the extra is missing or blank, or the path is not a regular
     * file.
     */
    suspend operator fun invoke(): File? = shortcut?.let { sc ->
        val extra = sc.getExtra(LibraryShortcutArtwork.LibraryArtworkSlot.GAME_CARD.extraKey)?.takeIf { it.isNotBlank() } ?: return@let null
        File(extra).takeIf { it.isFile }
    }
}
