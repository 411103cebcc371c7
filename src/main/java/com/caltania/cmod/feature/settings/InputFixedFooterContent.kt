/*
 * Draws a rounded, bordered card with an optional title, a body that scrolls within a capped
 * height, and a footer below it that does not scroll. The class holds the layout limits and the
 * two composable slots. Its invoke runs inside a BoxWithConstraints so it can read the available
 * height. On each layout the body records its window position and height. An effect keyed on the
 * registry's active row and column then scrolls the body until the active item's bounds fall
 * inside that viewport.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caltania.cmod.shared.ui.nav.PaneNavRegistry

internal class InputFixedFooterContent(
    private val maxBodyHeight: Dp,
    private val maxWidth: Dp,
    private val title: String?,
    private val registry: PaneNavRegistry,
    private val footer: @Composable () -> Unit,
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val containerHeight = scope.maxHeight
        // The body gets the container height minus 176dp, but at least 140dp, and never more than
        // maxBodyHeight. For example, with a 500dp container and a 400dp maxBodyHeight the cap is
        // 324dp. With a 250dp container the result, 74dp, is raised to 140dp.
        val responsiveBodyMaxHeight = minOf(maxBodyHeight, (containerHeight - 176.dp).coerceAtLeast(140.dp))
        Box(
            modifier = Modifier
                .widthIn(min = 0.dp, max = maxWidth)
                .fillMaxWidth()
                .heightIn(min = 0.dp, max = containerHeight)
                .clip(RoundedCornerShape(16.dp))
                .background(InputCard)
                .border(1.dp, InputOutline, RoundedCornerShape(16.dp))
                .padding(horizontal = 18.dp, vertical = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With a null title, the heading, its divider and both spacers are skipped, so the
                // body starts at the top padding.
                if (title != null) {
                    Text(
                        text = title,
                        color = InputTextPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(12.dp))
                    Box(Modifier.fillMaxWidth().height(1.dp).background(InputOutline))
                    Spacer(Modifier.height(14.dp))
                }

                val scrollState = rememberScrollState()
                val density = LocalDensity.current
                // Both values are in pixels and stay at zero until the body's first layout reports
                // them.
                var bodyViewportTop by remember { mutableStateOf(0f) }
                var bodyViewportHeight by remember { mutableStateOf(0) }
                val activeRow = registry.activeRow
                val activeCol = registry.activeCol

                // Keep the active item inside the scrollable body viewport.
                LaunchedEffect(activeRow, activeCol, bodyViewportHeight) {
                    // The effect does nothing when the registry reports no bounds for the active
                    // item. The bounds are compared directly with the window-space top, so they
                    // must use the same coordinates.
                    val itemBounds = registry.activeItemBounds() ?: return@LaunchedEffect
                    val viewportBottom = bodyViewportTop + bodyViewportHeight
                    val delta = when {
                        // The top edge is checked first, so an item taller than the viewport is
                        // brought in by its top. For example, a viewport at top 100 with height
                        // 300 ends at 400. An item at 80 gives -20 and scrolls up. An item
                        // spanning 350 to 450 gives +50 and scrolls down.
                        itemBounds.top < bodyViewportTop -> itemBounds.top - bodyViewportTop
                        itemBounds.bottom > viewportBottom -> itemBounds.bottom - viewportBottom
                        else -> 0f
                    }
                    if (delta != 0f) scrollState.animateScrollBy(delta)
                }

                // Scrollable body; its window position and height drive the effect above.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 0.dp, max = responsiveBodyMaxHeight)
                        .onGloballyPositioned { coordinates ->
                            bodyViewportTop = coordinates.positionInWindow().y
                            // The size is in pixels, matching positionInWindow. A change here
                            // restarts the effect, but a change of bodyViewportTop alone does not.
                            bodyViewportHeight = coordinates.size.height
                        }
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    content()
                }

                // The footer sits outside the scrolling column, so it stays visible however far
                // the body scrolls.
                Spacer(Modifier.height(14.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(InputOutline))
                Spacer(Modifier.height(14.dp))
                footer()
            }
        }
    }
}
