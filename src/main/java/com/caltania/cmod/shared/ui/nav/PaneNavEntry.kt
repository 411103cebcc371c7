package com.caltania.cmod.shared.ui.nav

/**
 * One registered focusable item inside a pane: its position ([x], [y]), height ([h]), actions, and optional grid coordinates ([gx], [gy]).
 * [onAdjust] is null when the item takes no value adjustment.
 */
internal class PaneNavEntry(
    var x: Float,
    var y: Float,
    var h: Float,
    var onActivate: () -> Unit,
    var onAdjust: ((Int) -> Unit)?,
    var onSecondary: () -> Unit,
    var gx: Int? = null,
    var gy: Int? = null,
)
