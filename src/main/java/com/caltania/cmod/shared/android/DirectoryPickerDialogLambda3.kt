/*
 * Packs nine captured values into a no-argument function object; each invoke forwards them, in
 * constructor order, to DirectoryPickerDialog.lambda3 and returns whatever that returns.
 */
package com.caltania.cmod.shared.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Suppress("ParameterListWrapping")
class DirectoryPickerDialogLambda3(
    private val state: MutableState<*>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val stateB: MutableState<*>,
    private val stateC: MutableState<*>,
    private val stateD: MutableState<*>,
    private val stateE: MutableState<*>,
    private val stateF: MutableState<*>,
    private val stateG: MutableState<*>,
) : () -> Any? {
    /**
     * Order matters here: the seven MutableState<*> fields share one type, so swapping two of them
     * would still compile.
     */
    override fun invoke(): Any? = DirectoryPickerDialog.lambda3(
        state,
        context,
        scope,
        stateB,
        stateC,
        stateD,
        stateE,
        stateF,
        stateG,
    )
}
