/*
 * Lays out an "add container" card followed by one card per container in a vertically scrolling
 * grid whose column count depends on the available width. The caller passes a
 * BoxWithConstraintsScope to invoke, and its maxWidth sets how many columns each row holds. Cells
 * fill row by row. Each card gets grid coordinates derived from its row and column, plus callbacks
 * bound to the container it shows.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.caltania.cmod.runtime.container.Container

/**
 * Holds layout dimensions, the current screen state and the action callbacks. Every per-container
 * callback receives the container whose card fired it.
 */
internal class ContainersScreenBoxContent(
    private val cardSpacing: Dp,
    private val minCardWidth: Dp,
    private val state: ContainersScreenState,
    private val navBarBottomPadding: Dp,
    private val onAddContainer: () -> Unit,
    private val onRunContainer: (Container) -> Unit,
    private val onEditContainer: (Container) -> Unit,
    private val onDuplicateContainer: (Container) -> Unit,
    private val onInstallComponents: (Container) -> Unit,
    private val onRemoveContainer: (Container) -> Unit,
    private val onShowInfo: (Container) -> Unit,
) {
    @Composable
    operator fun invoke(BoxWithConstraints: BoxWithConstraintsScope) {
        // As many columns of at least minCardWidth as fit, never fewer than one
        val columns = maxOf(1, ((BoxWithConstraints.maxWidth + cardSpacing) / (minCardWidth + cardSpacing)).toInt())
        // One extra cell for the "add container" card
        val cellCount = state.containers.size + 1
        // Ceiling division so a partly filled last row still counts. For example, maxWidth 700 dp,
        // spacing 16 dp and minimum width 160 dp give 716 / 176 = 4.07, so 4 columns. With 5
        // containers that makes 6 cells and (6 + 3) / 4 = 2 rows.
        val rowCount = (cellCount + columns - 1) / columns
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(cardSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            // The last row may have fewer cards than columns, but it still emits every weighted
            // Box. Empty boxes keep its cards the same width as those in full rows.
            repeat(rowCount) { rowIndex ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(cardSpacing),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cells are numbered row-major: with 4 columns, row 1 and column 2 give item
                    // 6.
                    repeat(columns) { columnIndex ->
                        val itemIndex = rowIndex * columns + columnIndex
                        val gx = columnIndex * 2
                        val gy = rowIndex * 2
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Item 0 is always the add card, so container indices are shifted down
                            // by one. Indices past the last container match no branch and leave an
                            // empty Box.
                            when {
                                itemIndex == 0 -> AddContainerCard(
                                    onClick = onAddContainer,
                                    gy = gy,
                                    gx = gx,
                                )
                                itemIndex - 1 in state.containers.indices -> {
                                    val container = state.containers[itemIndex - 1]
                                    // Keying by container id ties each card's composition state to
                                    // its container rather than its grid position, so removals or
                                    // reordering don't carry state onto another container's card.
                                    key(container.id) {
                                        ContainerCard(
                                            container = container,
                                            gy = gy,
                                            gx = gx,
                                            onRun = { onRunContainer(container) },
                                            onEdit = { onEditContainer(container) },
                                            onDuplicate = { onDuplicateContainer(container) },
                                            onInstallComponents = { onInstallComponents(container) },
                                            onDelete = { onRemoveContainer(container) },
                                            onShowInfo = { onShowInfo(container) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Extends the scrolled content by the navigation-bar bottom padding plus 4 dp, so the
            // last row can scroll clear of that padding.
            Spacer(Modifier.height(4.dp + navBarBottomPadding))
        }
    }
}
