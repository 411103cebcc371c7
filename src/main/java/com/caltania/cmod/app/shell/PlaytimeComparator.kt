package com.caltania.cmod.app.shell

import com.caltania.cmod.feature.stores.steam.data.SteamApp

// Orders apps by last-played time, most recent first
internal class PlaytimeComparator(private val allPlaytime: Map<String, *>) : Comparator<SteamApp> {
    override fun compare(
        a: SteamApp,
        b: SteamApp,
    ): Int {
        // Pseudo ids (outside the Steam id range, from GOG's 1000000000 up) use the raw name as playtime key
        val tB =
            if (b.id >= 1000000000 || b.id < 0) {
                b.name
            } else {
                LIBRARY_NAME_SANITIZE_REGEX.replace(b.name, "")
            }
        // Missing or non-Long entries count as 0, so never-played apps sort last.
        val lastB = allPlaytime["${tB}_last_played"] as? Long ?: 0L
        val tA =
            if (a.id >= 1000000000 || a.id < 0) {
                a.name
            } else {
                LIBRARY_NAME_SANITIZE_REGEX.replace(a.name, "")
            }
        val lastA = allPlaytime["${tA}_last_played"] as? Long ?: 0L
        // The arguments are swapped so larger timestamps come first, e.g. 500 sorts before 100.
        return compareValues(lastB, lastA)
    }
}
