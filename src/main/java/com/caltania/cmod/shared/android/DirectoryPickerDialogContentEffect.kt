package com.caltania.cmod.shared.android

import androidx.compose.runtime.MutableState

// Effect run once the dialog content is composed: makes the content visible.
internal suspend fun showContentEffect(contentVisible: MutableState<Boolean>) {
    // This effect never hides the content. It only sets the flag to true.
    contentVisible.value = true
}
