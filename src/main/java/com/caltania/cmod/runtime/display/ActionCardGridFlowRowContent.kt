/*
 * Draws each card as an ActionCard inside a FlowRow, and it can be passed straight to FlowRow
 * because it implements the composable FlowRowScope content type. Each card gets equal weight and
 * the fixed row height. A click first reports the card's position through onCursor, then hands off
 * to actionCardGridCardClick with the captured callbacks. After the cards, weighted spacers fill
 * the last row up to a multiple of three.
 */
package com.caltania.cmod.runtime.display

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** FlowRow content of the action card grid. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
internal class ActionCardGridFlowRowContent(
    private val cards: List<com.caltania.cmod.runtime.display.XServerDrawerItem>,
    private val cardsRevealed: Boolean,
    private val controllerActive: Boolean,
    private val region: Int,
    private val navIndex: Int,
    private val rowHeight: androidx.compose.ui.unit.Dp,
    private val onCursor: (Int, Int) -> Unit,
    private val onOpenTaskManager: () -> Unit,
    private val onOpenLogs: () -> Unit,
    private val listener: com.caltania.cmod.runtime.display.XServerDrawerActionListener,
    private val onOpenTouch: () -> Unit,
    private val showRecordSettings: androidx.compose.runtime.MutableState<Boolean>
) : @Composable (androidx.compose.foundation.layout.FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRowScope: androidx.compose.foundation.layout.FlowRowScope) {
        // A string resource is used when railLabelResFor returns an id for the item, otherwise the
        // card's own title is shown.
        cards.forEachIndexed { index, card ->
            val label = railLabelResFor(card.itemId)?.let { androidx.compose.ui.res.stringResource(it) }
                ?: card.title

            // The highlight needs all three conditions: controller input active, the cursor in
            // region 1, and the cursor index matching this card.
            val isSelected = controllerActive && region == 1 && navIndex == index

            // weight is a FlowRowScope extension, hence the with block. Equal weights split each
            // row's width evenly among its items.
            val modifier = with(flowRowScope) { Modifier.weight(1f) }
              .then(Modifier.height(rowHeight))

            // The click lambda is rebuilt only when one of these keys changes; otherwise the same
            // instance is reused across recompositions.
            val onClick = remember( onCursor, index, onOpenTaskManager, onOpenLogs, listener, onOpenTouch, card ) { {
                      // This moves the cursor to the clicked card (region 1, this index) before
                      // the action runs.
                      onCursor(1, index)
                      actionCardGridCardClick( onOpenTaskManager, onOpenLogs, listener, onOpenTouch, showRecordSettings, card )
                  } }

            ActionCard(
                item = card,
                label = label,
                index = index,
                visible = cardsRevealed,
                isSelected = isSelected,
                modifier = modifier,
                onClick = onClick
            )
        }

        // Balance the last row
        val remainder = cards.size % 3
        // For example, 7 cards leave remainder 1, so 2 fillers are added; 9 cards leave remainder
        // 0, so none are added.
        val fillers = if (remainder == 0) 0 else 3 - remainder
        repeat(fillers) {
            // Fillers share the cards' weight, so cards in a short last row keep the same width as
            // those in full rows.
            Spacer(with(flowRowScope) { Modifier.weight(1f) })
        }
    }
}
