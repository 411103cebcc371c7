/*
 * Shows the log browser as a card that switches between views keyed on the selected log entry,
 * with a slide-and-fade animation between them. The class holds the shared state holders and
 * callbacks, and its invoke operator lays out the card. logsBrowserEntryContent receives the same
 * MutableState objects, so when it writes to them, for example by changing selected.value, this
 * composable recomposes and the transition runs.
 */
package com.caltania.cmod.feature.settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.caltania.cmod.feature.stores.steam.CardDark
import com.caltania.cmod.feature.stores.steam.CardBorder

// Card at most 560dp wide and no taller than the space the dialog has; the
// list and the detail view of a log file slide between each other inside it.
internal class LogsBrowserBoxContent(
    private val selected: MutableState<LogFileEntry?>,
    private val onShareAllLogs: () -> Unit,
    private val onDownloadAllLogs: () -> String?,
    private val showSavedToast: (String?) -> Unit,
    private val onShareLogFile: (LogFileEntry) -> Unit,
    private val onDownloadLogFile: (LogFileEntry) -> String?,
    private val onDeleteLogFile: (LogFileEntry) -> Unit,
    private val onDismiss: () -> Unit,
    private val onReadLogFile: (LogFileEntry) -> String,
    private val files: MutableState<List<LogFileEntry>>,
    private val showDeleteAllConfirm: MutableState<Boolean>,
    private val downloaded: MutableState<Set<String>>,
    private val rightStick: MutableFloatState,
) {
    /**
     * Called like a composable function with the scope of an enclosing BoxWithConstraints, whose
     * constraints give the card its height limit.
     */
    @Composable
    operator fun invoke(boxWithConstraintsScope: BoxWithConstraintsScope) {
        // Because this is read from the scope during composition, a change in the available space
        // recomposes the card with the new limit.
        val maxHeight = boxWithConstraintsScope.maxHeight
        // Modifier order matters here. Clipping comes before the background so its corners are
        // rounded, the border draws over the background, and padding comes last so content sits
        // inside the border. With widthIn before fillMaxWidth, an 800dp-wide space gives a 560dp
        // card and a 400dp space gives a 400dp card.
        Box(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .heightIn(max = maxHeight)
                .clip(RoundedCornerShape(18.dp))
                .background(CardDark)
                .border(1.dp, CardBorder, RoundedCornerShape(18.dp))
                .padding(horizontal = 16.dp, vertical = 14.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Because of fillMaxHeight, the Box grows to its maxHeight cap, so the card takes the
            // full available height rather than shrinking to fit its content.
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The transition runs whenever selected.value changes, including from one file to
                // another. The transitionSpec lambda is remembered, so the same spec is reused
                // across recompositions. The slide and fade both last 280ms and run at the same
                // time.
                AnimatedContent(
                    targetState = selected.value,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = remember<AnimatedContentTransitionScope<LogFileEntry?>.() -> ContentTransform> {
                        {
                            // Opening a file slides left, going back to the list slides right.
                            val direction = if (targetState != null) {
                                // Also chosen when switching straight from one file to another,
                                // since the target is still non-null. The new view enters from the
                                // right and the old one leaves to the left.
                                AnimatedContentTransitionScope.SlideDirection.Left
                            } else {
                                // Reached only when the target is null. The new view enters from
                                // the left and the old one leaves to the right.
                                AnimatedContentTransitionScope.SlideDirection.Right
                            }
                            (
                                slideIntoContainer(direction, tween(280)) +
                                    fadeIn(tween(280), initialAlpha = 0f)
                                ) togetherWith (
                                slideOutOfContainer(direction, tween(280)) +
                                    fadeOut(tween(280), targetAlpha = 0f)
                                )
                        }
                    },
                    label = "logsBrowserNav",
                    content = logsBrowserEntryContent(
                        onShareAllLogs = onShareAllLogs,
                        onDownloadAllLogs = onDownloadAllLogs,
                        showSavedToast = showSavedToast,
                        onShareLogFile = onShareLogFile,
                        onDownloadLogFile = onDownloadLogFile,
                        onDeleteLogFile = onDeleteLogFile,
                        onDismiss = onDismiss,
                        onReadLogFile = onReadLogFile,
                        files = files,
                        selected = selected,
                        showDeleteAll = showDeleteAllConfirm,
                        downloaded = downloaded,
                        rightStick = rightStick,
                    ),
                )
            }
        }
    }
}
