package com.caltania.cmod.runtime.display

import android.content.Context
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The frame/zIndex/AndroidView part of [XServerDisplayHost]'s content.
 *
 * Wraps the given [FrameLayout] in an [AndroidView], sized to fill the
 * available space at zIndex 0.
 */
internal class XServerDisplayFrameContent(private val displayFrame: FrameLayout) {
    @Composable
    fun Content() {
        // The factory hands back the existing frame instead of building a view, and remembering it
        // by displayFrame keeps one lambda across recompositions.
        val factory = remember(displayFrame) { { _: Context -> displayFrame } }
        AndroidView(factory = factory, modifier = Modifier.fillMaxSize().zIndex(0f), update = {})
    }
}
