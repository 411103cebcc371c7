package com.caltania.cmod.feature.shortcuts

/** Custom artwork a library launcher can carry: each slot's image path is kept in the launcher's extras. */
object LibraryShortcutArtwork {
    enum class LibraryArtworkSlot(val extraKey: String) {
        GRID("library_artwork_grid"),
        CAROUSEL("library_artwork_carousel"),
        LIST("library_artwork_list"),
        GAME_CARD("library_artwork_game_card"),
    }
}
