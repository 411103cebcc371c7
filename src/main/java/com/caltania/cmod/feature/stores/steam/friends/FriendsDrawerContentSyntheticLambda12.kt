/*
 * Packages a call to lambda12Body as a Function2 of Composer and Int, so the captured values can
 * travel as one object and be invoked later.
 */
package com.caltania.cmod.feature.stores.steam.friends

import androidx.compose.runtime.Composer

// Holds the captured arguments and forwards them, with the composer, to lambda12Body.
class FriendsDrawerContentSyntheticLambda12(
    val title: String,
    val subtitle: String,
    val firstFlag: Boolean,
    val firstNumber: Int,
    val secondNumber: Int,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val onChange: (Any?) -> Any?,
    val changed: Int,
    val defaultFlags: Int
) : Function2<Composer, Int, Any?> {
    /**
     * The flags given at call time go in after the composer, apart from the stored changed and
     * defaultFlags values, and lambda12Body's result is returned as is.
     */
    override fun invoke(composer: Composer, flags: Int): Any? = lambda12Body(title, subtitle, firstFlag, firstNumber, secondNumber, secondFlag, thirdFlag, onChange, changed, defaultFlags, composer, flags)
}
