package com.caltania.cmod.feature.stores.steam.chat

import android.view.MotionEvent
import android.widget.FrameLayout

// Intercepts every touch so the bubble's children never receive them directly.
internal class BubbleContainer(service: ChatOverlayService) : FrameLayout(service) {
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = true
}
