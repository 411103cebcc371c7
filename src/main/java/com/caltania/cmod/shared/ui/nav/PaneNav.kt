package com.caltania.cmod.shared.ui.nav

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.KeyEvent
import android.view.Window
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.caltania.cmod.runtime.display.PaneNavDisposable
import com.caltania.cmod.shared.theme.winNativeAccent

/** The registry that [paneNavItem] modifiers below register with; null registers nothing. */
val LocalPaneNav: ProvidableCompositionLocal<PaneNavRegistry?> = compositionLocalOf { null }

/**
 * Registers this element as an item of the [LocalPaneNav] registry, with [onClick] as the action a
 * controller runs on it, and draws a [cornerRadius] outline, inset by [padding], while it is the
 * active item of a controller-driven pane. [row] and [column] place it on the pane's grid; without
 * them it is navigated by position. [isFirst] (or [selected]) makes it the item focused after a
 * reset; [onAdjust] takes left and right as -1 and 1, and [onSecondary] is its secondary action.
 * A touch on it makes it the active item. [focusable] and [isButton] describe the item; a disabled
 * item is not registered.
 */
fun Modifier.paneNavItem(
    cornerRadius: Dp = 12.dp,
    onClick: () -> Unit = {},
    padding: Dp = 0.dp,
    enabled: Boolean = true,
    focusable: Boolean = false,
    isButton: Boolean = false,
    selected: Boolean = false,
    isFirst: Boolean = false,
    row: Int? = null,
    column: Int? = null,
    onAdjust: ((Int) -> Unit)? = null,
    onSecondary: () -> Unit = {},
): Modifier = composed {
    val registry = LocalPaneNav.current
    if (registry == null || !enabled) return@composed this
    val entry = remember(registry) { PaneNavEntry(0f, 0f, 0f, onClick, onAdjust, onSecondary, column, row) }
    SideEffect {
        entry.onActivate = onClick
        entry.onAdjust = onAdjust
        entry.onSecondary = onSecondary
        entry.gx = column
        entry.gy = row
    }
    val slot = remember(registry) { intArrayOf(-1) }
    DisposableEffect(registry) {
        slot[0] = registry.register(entry, isFirst || selected)
        PaneNavDisposable(registry, slot[0])
    }
    val highlighted = registry.controllerActive && slot[0] >= 0 && registry.isActive(slot[0])
    this
        .onGloballyPositioned { coords ->
            val position = coords.positionInWindow()
            entry.x = position.x
            entry.y = position.y
            entry.h = coords.size.height.toFloat()
        }
        .pointerInput(registry) {
            // Observes touches without consuming them, so the element's own click still runs.
            awaitEachGesture {
                awaitFirstDown(requireUnconsumed = false)
                registry.select(slot[0], manual = true)
            }
        }
        .drawWithContent {
            drawContent()
            if (highlighted) {
                val inset = padding.toPx()
                val stroke = 2.dp.toPx()
                drawRoundRect(
                    color = winNativeAccent,
                    topLeft = Offset(inset + stroke / 2, inset + stroke / 2),
                    size = Size(size.width - 2 * inset - stroke, size.height - 2 * inset - stroke),
                    cornerRadius = CornerRadius(cornerRadius.toPx()),
                    style = Stroke(stroke),
                )
            }
        }
}

/**
 * Binds controller keys of the window this composable sits in (a dialog's, else the activity's)
 * to [registry] while it is composed. B or Back runs the back action, given under any of the
 * names [onDismiss], [onClose], [onBack] or [onCancel]; Start runs [onConfirm].
 */
@Composable
fun DialogPaneNav(
    registry: PaneNavRegistry,
    onDismiss: (() -> Unit)? = null,
    onConfirm: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
) {
    val view = LocalView.current
    val back by rememberUpdatedState(onDismiss ?: onClose ?: onBack ?: onCancel)
    val confirm by rememberUpdatedState(onConfirm)
    val window = (view.parent as? DialogWindowProvider)?.window ?: view.context.findActivity()?.window
    DisposableEffect(window, registry) {
        val unbind = window?.let { bindPaneNav(it, registry, { back?.invoke() }, { confirm?.invoke() }) }
        onDispose { unbind?.invoke() }
    }
}

/**
 * Routes the controller keys [window] receives to [registry]: the D-pad moves, A runs the active
 * item, X and Y its secondary action, B and Back call [onBackRequested], Start calls
 * [onConfirmRequested]. Other keys go on to the window as before. Returns the function that
 * restores the window's own key handling.
 */
fun bindPaneNav(
    window: Window,
    registry: PaneNavRegistry,
    onBackRequested: () -> Unit,
    onConfirmRequested: (() -> Unit)? = null,
): () -> Unit {
    val original = window.callback
    window.callback =
        object : Window.Callback by original {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean =
                handlePaneNavKey(event, registry, onBackRequested, onConfirmRequested) || original.dispatchKeyEvent(event)
        }
    return { window.callback = original }
}

/** [bindPaneNav] called on the window. */
@JvmName("bindPaneNavOnWindow")
fun Window.bindPaneNav(registry: PaneNavRegistry, onBackRequested: () -> Unit): () -> Unit =
    bindPaneNav(this, registry, onBackRequested)

// Acts on the key press and swallows its release, so the window does not also act on the key.
private fun handlePaneNavKey(
    event: KeyEvent,
    registry: PaneNavRegistry,
    onBackRequested: () -> Unit,
    onConfirmRequested: (() -> Unit)?,
): Boolean {
    val action: () -> Unit =
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> { { registry.navigate(PaneNavRegistry.UP) } }
            KeyEvent.KEYCODE_DPAD_DOWN -> { { registry.navigate(PaneNavRegistry.DOWN) } }
            KeyEvent.KEYCODE_DPAD_LEFT -> { { registry.navigate(PaneNavRegistry.LEFT) } }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { { registry.navigate(PaneNavRegistry.RIGHT) } }
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER -> { { registry.activate() } }
            KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y -> { { registry.secondary() } }
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK -> onBackRequested
            KeyEvent.KEYCODE_BUTTON_START -> onConfirmRequested ?: return false
            else -> return false
        }
    if (event.action == KeyEvent.ACTION_DOWN) {
        registry.controllerActive = true
        // Held D-pad keys repeat; the other buttons act once per press.
        if (event.repeatCount == 0 || event.keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT) action()
    }
    return true
}

private tailrec fun Context.findActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
