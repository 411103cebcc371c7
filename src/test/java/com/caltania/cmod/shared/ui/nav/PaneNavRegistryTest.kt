/*
 * Tests PaneNavRegistry on its own, with no composition: PaneNavEntry items are registered, then
 * driven through navigate, activate, secondary, reset and processNav, and each item's callbacks
 * record into runs. One test walks a 2x2 grid and checks that a move with no neighbour calls the
 * edge callback; the other checks that processNav acts only on a new signal, and that an entry
 * with a step callback turns LEFT and RIGHT into -1 and +1.
 */
package com.caltania.cmod.shared.ui.nav

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaneNavRegistryTest {
    private val runs = mutableListOf<String>()

    // Runs what the registry's state writes posted to the main thread, so nothing is left queued
    // for the next test.
    @After fun settle() = shadowOf(Looper.getMainLooper()).idle()

    // A 2x2 grid (a b / c d) plus an item below it laid out by position only.
    private fun grid(): PaneNavRegistry = PaneNavRegistry(initialSignal = 5).apply {
        register(PaneNavEntry(0f, 0f, 40f, { runs += "a" }, null, {}, 0, 0), isFirst = true)
        register(PaneNavEntry(100f, 0f, 40f, { runs += "b" }, null, {}, 1, 0), isFirst = false)
        register(PaneNavEntry(0f, 50f, 40f, { runs += "c" }, null, {}, 0, 1), isFirst = false)
        register(PaneNavEntry(100f, 50f, 40f, { runs += "d" }, null, { runs += "d menu" }, 1, 1), isFirst = false)
    }

    @Test
    fun movesOnTheGridAndHandsEdgesOn() {
        val nav = grid()
        var edges = ""
        nav.onEdgeLeft = { edges += "L" }
        nav.onEdgeDown = { edges += "D" }
        // Path: a, RIGHT to b, DOWN to d (run and menu), DOWN has nothing below so edge D, LEFT to
        // c, LEFT again has nothing so edge L, then c runs.
        nav.navigate(PaneNavRegistry.RIGHT)
        nav.navigate(PaneNavRegistry.DOWN)
        nav.activate()
        nav.secondary()
        nav.navigate(PaneNavRegistry.DOWN)
        nav.navigate(PaneNavRegistry.LEFT)
        nav.navigate(PaneNavRegistry.LEFT)
        nav.activate()
        assertEquals(listOf("d", "d menu", "c"), runs)
        assertEquals("DL", edges)
        // c was registered with 0, 1 and ends at row 1, col 0, so the last two PaneNavEntry
        // arguments are column then row.
        assertEquals(1 to 0, nav.activeRow to nav.activeCol)
        // A reset returns to the first item.
        nav.reset()
        nav.activate()
        assertEquals("a", runs.last())
    }

    @Test
    fun actsOncePerSignalAndAdjustsSideways() {
        val nav = grid()
        // grid() starts at signal 5, so signal 5 is ignored, 6 runs "a" once, and the repeated 6
        // is ignored, leaving one run.
        nav.processNav(5, PaneNavRegistry.ACTIVATE)
        nav.processNav(6, PaneNavRegistry.ACTIVATE)
        nav.processNav(6, PaneNavRegistry.ACTIVATE)
        assertEquals(listOf("a"), runs)
        val steps = mutableListOf<Int>()
        val slider = PaneNavRegistry()
        slider.register(PaneNavEntry(0f, 0f, 40f, {}, { steps += it }, {}), isFirst = true)
        slider.navigate(PaneNavRegistry.LEFT)
        slider.navigate(PaneNavRegistry.RIGHT)
        assertEquals(listOf(-1, 1), steps)
    }
}
