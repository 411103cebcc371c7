package com.caltania.cmod.shared.ui.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import kotlin.math.abs

/**
 * Controller focus over the items of one pane. Items register through [paneNavItem]; a controller
 * moves the active item with [navigate] (directly, through [processNav], or from the keys a
 * [bindPaneNav] window receives) and runs it with [activate]. Items that give a row and column
 * move on that grid; the others move by their window position.
 *
 * [initialSignal] is the host's nav signal at creation: [processNav] acts only on a signal that
 * differs from the last one seen, so the one current at creation is not replayed.
 */
class PaneNavRegistry(initialSignal: Int = -1) {
    private val entries = LinkedHashMap<Int, PaneNavEntry>()
    private val firstSlots = HashSet<Int>()
    private var nextSlot = 0
    private var lastSignal = initialSignal
    private var activeSlot by mutableIntStateOf(NONE)

    /** True while a controller drives this pane; only then is the active item highlighted. */
    var controllerActive by mutableStateOf(false)

    /** True when the active item was last chosen by touch rather than by the controller. */
    var manualSelection by mutableStateOf(false)

    /** Called when a move finds no item in its direction. */
    var onEdgeLeft: (() -> Unit)? = null
    var onEdgeUp: (() -> Unit)? = null
    var onEdgeDown: (() -> Unit)? = null

    /** Row of the active item: its grid row, else its slot; -1 with none. Snapshot state. */
    val activeRow: Int get() = activeSlot.let { entries[it]?.gy ?: it }

    /** Column of the active item: its grid column, else 0. Snapshot state. */
    val activeCol: Int get() = activeSlot.let { entries[it]?.gx ?: 0 }

    internal fun register(entry: PaneNavEntry, isFirst: Boolean): Int {
        val slot = nextSlot++
        entries[slot] = entry
        if (isFirst) firstSlots += slot
        // After a reset the first item takes focus as soon as it appears.
        if (isFirst && activeSlot == NONE) activeSlot = slot
        return slot
    }

    fun unregister(slot: Int) {
        entries.remove(slot)
        firstSlots.remove(slot)
        if (activeSlot == slot) activeSlot = NONE
    }

    internal fun isActive(slot: Int): Boolean = activeSlot == slot

    /** Makes [slot] the active item, as a touch on it does. */
    internal fun select(slot: Int, manual: Boolean) {
        if (slot in entries) {
            activeSlot = slot
            manualSelection = manual
        }
    }

    /**
     * Moves focus back to the item registered as first, or, with none yet, to the next one that
     * registers as first or the next move's pick.
     */
    fun reset() {
        activeSlot = entries.keys.firstOrNull { it in firstSlots } ?: NONE
        manualSelection = false
    }

    /** Window-pixel bounds of the active item (left and right both at its left edge), or null. */
    fun activeItemBounds(): Rect? = entries[activeSlot]?.let { Rect(it.x, it.y, it.x, it.y + it.h) }

    /** Acts on [dir] once per new [signal]; a repeated signal is ignored. */
    fun processNav(signal: Int, dir: Int) {
        if (signal == lastSignal) return
        lastSignal = signal
        when (dir) {
            ACTIVATE -> activate()
            SECONDARY -> secondary()
            else -> navigate(dir)
        }
    }

    /**
     * Moves the active item one step in [dir] ([UP], [DOWN], [LEFT] or [RIGHT]). With no active
     * item the first one is picked instead. Left and right adjust an item that takes adjustment.
     */
    fun navigate(dir: Int) {
        manualSelection = false
        val current = entries[activeSlot]
        if (current == null) {
            activeSlot = defaultSlot()
            return
        }
        if ((dir == LEFT || dir == RIGHT) && current.onAdjust != null) {
            current.onAdjust?.invoke(if (dir == LEFT) -1 else 1)
            return
        }
        val target = if (current.gx != null && current.gy != null) gridTarget(current, dir) else spatialTarget(current, dir)
        if (target != null) {
            activeSlot = target
        } else {
            when (dir) {
                LEFT -> onEdgeLeft
                UP -> onEdgeUp
                DOWN -> onEdgeDown
                else -> null
            }?.invoke()
        }
    }

    /** Runs the active item's action; with none active, the first item becomes active. */
    fun activate() {
        val current = entries[activeSlot]
        if (current == null) activeSlot = defaultSlot() else current.onActivate()
    }

    /** Runs the active item's secondary action, such as opening its menu. */
    fun secondary() {
        entries[activeSlot]?.onSecondary?.invoke()
    }

    private fun defaultSlot(): Int =
        entries.keys.firstOrNull { it in firstSlots }
            ?: entries.entries.minWithOrNull(compareBy({ it.value.gy ?: 0 }, { it.value.y }, { it.value.gx ?: 0 }, { it.value.x }))?.key
            ?: NONE

    // Nearest row in the direction, then the column closest to the current one.
    private fun gridTarget(current: PaneNavEntry, dir: Int): Int? {
        val row = current.gy!!
        val col = current.gx!!
        val others = entries.entries.filter { it.value !== current && it.value.gx != null && it.value.gy != null }
        return when (dir) {
            UP, DOWN -> {
                val ahead = others.filter { if (dir == UP) it.value.gy!! < row else it.value.gy!! > row }
                val nearestRow = ahead.minOfOrNull { abs(it.value.gy!! - row) } ?: return null
                ahead.filter { abs(it.value.gy!! - row) == nearestRow }.minByOrNull { abs(it.value.gx!! - col) }?.key
            }
            else -> others
                .filter { it.value.gy == row && if (dir == LEFT) it.value.gx!! < col else it.value.gx!! > col }
                .minByOrNull { abs(it.value.gx!! - col) }?.key
        }
    }

    // Up and down take the nearest item above or below, the closest in x among equals; left and
    // right stay on items whose vertical span overlaps the current one.
    private fun spatialTarget(current: PaneNavEntry, dir: Int): Int? {
        val others = entries.entries.filter { it.value !== current }
        return when (dir) {
            UP, DOWN -> others
                .filter { if (dir == UP) it.value.y + it.value.h <= current.y + 1f else it.value.y >= current.y + current.h - 1f }
                .minWithOrNull(compareBy({ abs(it.value.y - current.y) }, { abs(it.value.x - current.x) }))?.key
            else -> others
                .filter { it.value.y < current.y + current.h && current.y < it.value.y + it.value.h }
                .filter { if (dir == LEFT) it.value.x < current.x else it.value.x > current.x }
                .minByOrNull { abs(it.value.x - current.x) }?.key
        }
    }

    companion object {
        private const val NONE = -1

        // Values of the dir argument of processNav.
        const val UP = 0
        const val DOWN = 1
        const val LEFT = 2
        const val RIGHT = 3
        const val ACTIVATE = 4
        const val SECONDARY = 5
    }
}
