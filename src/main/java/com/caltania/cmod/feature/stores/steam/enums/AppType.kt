package com.caltania.cmod.feature.stores.steam.enums

/**
 * Kind of a store app. [code] is Steam's app type flag, the value stored in the `type` columns of
 * steam_app, gog_games and epic_games.
 */
enum class AppType(val code: Int) {
    invalid(0x0000),
    game(0x0001),
    application(0x0002),
    tool(0x0004),
    demo(0x0008),
    media(0x0010),
    dlc(0x0020),
    guide(0x0040),
    driver(0x0080),
    config(0x0100),
    hardware(0x0200),
    franchise(0x0400),
    video(0x0800),
    plugin(0x1000),
    music(0x2000),
    series(0x4000),
    comic(0x8000),
    beta(0x10000),
    ;

    companion object {
        /** Unknown codes read back as [invalid]. */
        fun from(code: Int): AppType = entries.firstOrNull { it.code == code } ?: invalid
    }
}
