package com.caltania.cmod.shared.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.app.Application
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CarouselViewTest {
    @Test
    fun showsCardsAndMarksOnlyTheSelectedOne() {
        val shown = mutableMapOf<Int, Boolean>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CarouselView(items = listOf("a", "b", "c"), selectedIndex = 1) { item, index, selected, _, _ ->
                shown[index] = selected
                Text(item)
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown.isNotEmpty())
        assertEquals(listOf(1), shown.filterValues { it }.keys.toList())
    }
}
