/*
 * Captures exactly the fields of UnifiedActivityLambda71 and differs only in its target: each
 * invoke forwards everything to UnifiedActivity.lambda72 after casting its two arguments to
 * Composer and Int.
 */
package com.caltania.cmod.app.shell

import androidx.compose.runtime.Composer

class UnifiedActivityLambda72(
    val activity: UnifiedActivity,
    val isLoading: Boolean,
    val steamApps: List<*>,
    val gogGames: List<*>,
    val epicGames: List<*>,
    val layoutMode: LibraryLayoutMode,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int,
    val tabLabel: String,
    val tabSelected: Boolean,
    val changed4: Int,
    val changed5: Int,
    val changed6: Int
) : (Any?, Any?) -> Any? {

    override fun invoke(p0: Any?, p1: Any?): Any? {
        // Arguments keep the declaration order; because the Int values are interleaved, any
        // reordering would compile yet reach lambda72 in the wrong slots.
        return UnifiedActivity.lambda72(activity, isLoading, steamApps, gogGames, epicGames, layoutMode, changed, changed1, changed2, changed3, tabLabel, tabSelected, changed4, changed5, changed6, p0 as Composer, p1 as Int)
    }
}
