/*
 * Draws one row of the Downloads tab: the game art, the name, the byte counts and speed, a phase
 * label in a phase colour, a progress bar with a percentage, a delete button with a confirm
 * dialog, and a controller badge. The caller builds a DownloadQueueItemContent with the row's data
 * and state holders, then invokes it inside a composable. The state values are read during invoke,
 * so a change of phase, progress or status message recomposes the row. Confirming the dialog
 * passes the row's id to DownloadService.cancelDownload, which splits it at the first underscore
 * into store and game id, as in "STEAM_570".
 */
package com.caltania.cmod.app.shell

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.caltania.cmod.R
import com.caltania.cmod.app.service.DownloadService
import com.caltania.cmod.feature.stores.steam.data.DownloadInfo
import com.caltania.cmod.feature.stores.steam.enums.DownloadPhase
import com.caltania.cmod.runtime.input.ControllerHelper
import com.caltania.cmod.shared.io.StorageUtils
import kotlin.math.roundToInt

/**
 * Holds everything one download row needs; invoke() draws the row from the state objects passed
 * in, so phase and progress changes redraw it.
 */
internal class DownloadQueueItemContent(
    private val context: Context,
    private val displayImage: String,
    private val info: DownloadInfo,
    private val animatedProgress: State<Float>,
    private val status: State<DownloadPhase>,
    private val progress: MutableFloatState,
    private val displayName: String?,
    private val unknownGameLabel: String,
    private val statusMessage: State<String?>,
    private val showCompletedProgressBar: MutableState<Boolean>,
    private val activity: UnifiedActivity,
    private val animationsActive: Boolean,
    private val id: String,
    private val showDeleteDialog: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets a caller write item() inside composable code; the row reads status,
     * progress and the animated value here, so Compose tracks them.
     */
    @Composable
    operator fun invoke() {
        // unified downloads row
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 120 by 68 dp thumbnail with rounded corners. Crop scaling fills the box, so art of
            // another shape is cut rather than letterboxed, and the image fades in over 300 ms.
            AsyncImage(
                model =
                    ImageRequest.Builder(context)
                        .data(displayImage)
                        .crossfade(300)
                        .build(),
                contentDescription = null,
                modifier =
                    Modifier
                        .size(120.dp, 68.dp)
                        .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop,
            )
            Spacer(modifier = Modifier.width(16.dp))
            // With weight 1 the text column takes all the width left over after the image, the
            // delete button and the badge.
            Column(modifier = Modifier.weight(1f)) {
                // Collecting the flow as state recomposes this row each time the current file name
                // changes, which keeps the status label in step.
                val currentFile by info.currentFileNameFlow.collectAsState()
                // The first component is the downloaded byte count and the second is the total,
                // and both feed the centred size label below.
                val (downloadedBytes, totalBytes) = info.displayBytesProgress
                // A null speed is read as 0, which keeps it out of the display.
                val speed: Long = info.currentDownloadSpeed ?: 0L
                // The percentage follows the animated value, not the raw progress, so the label
                // matches the bar: 0.456 becomes 45.6, which rounds to 46.
                val pct = (animatedProgress.value * 100f).roundToInt()
                // The speed shows only while downloading with progress under 1 and a positive
                // rate, so a null speed (read as 0) or a finished transfer leaves the slot blank.
                val showTransferSpeed = status.value == DownloadPhase.DOWNLOADING && progress.floatValue < 1f && speed > 0L

                // Name, byte counts and speed share the row in three columns of equal weight.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The name is kept to one ellipsized line, and unknownGameLabel stands in when
                    // displayName is null.
                    Text(
                        text = displayName ?: unknownGameLabel,
                        modifier = Modifier.weight(1f),
                        color = TextPrimary,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // Both counts go through formatDecimalSize, and the label is centred in its
                    // column.
                    Text(
                        text =
                            "${StorageUtils.formatDecimalSize(downloadedBytes)} / ${
                                StorageUtils.formatDecimalSize(totalBytes)
                            }",
                        modifier = Modifier.weight(1f),
                        color = TextSecondary,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // This box is laid out even when empty, so the three equal-weight columns keep
                    // the byte counts centred whatever the speed is doing.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                        if (showTransferSpeed) {
                            Text(
                                text = StorageUtils.formatBitsPerSecond(speed),
                                color = Accent,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }

                // Phases not listed here fall through to the unknown-phase label rather than
                // failing.
                val statusLabel =
                    when (status.value) {
                        // Each phase maps to its own localized label, and the phase chooses the
                        // string resource.
                        DownloadPhase.QUEUED -> stringResource(R.string.downloads_queue_phase_queued)
                        // While downloading, the label shows the first 10 characters of the
                        // current file name, so "textures_pak01.vpk" appears as "textures_p". With
                        // no current file it shows the plain downloading label.
                        DownloadPhase.DOWNLOADING ->
                            currentFile?.let {
                                stringResource(
                                    R.string.downloads_queue_phase_downloading_file,
                                    it.take(10),
                                )
                            }
                                ?: stringResource(R.string.downloads_queue_phase_downloading)
                        // Verifying follows the same rule as downloading: the first 10 characters
                        // of the file name, or the plain label when no file is known.
                        DownloadPhase.VERIFYING ->
                            currentFile?.let {
                                stringResource(
                                    R.string.downloads_queue_phase_verifying_file,
                                    it.take(10),
                                )
                            }
                                ?: stringResource(R.string.downloads_queue_phase_verifying)
                        DownloadPhase.UNPACKING ->
                            stringResource(R.string.downloads_queue_phase_unpacking)
                        DownloadPhase.PREPARING ->
                            stringResource(R.string.downloads_queue_phase_preparing)
                        DownloadPhase.PATCHING ->
                            stringResource(R.string.downloads_queue_phase_patching)
                        DownloadPhase.FINALIZING ->
                            stringResource(R.string.downloads_queue_phase_finalizing)
                        DownloadPhase.APPLYING_DATA ->
                            stringResource(R.string.downloads_queue_phase_applying_data)
                        DownloadPhase.COMPLETE ->
                            stringResource(R.string.downloads_queue_phase_complete)
                        DownloadPhase.PAUSED ->
                            stringResource(R.string.downloads_queue_phase_paused)
                        // Both a null message and the literal text "null" count as no message, and
                        // in either case the label carries the generic unknown-error text.
                        DownloadPhase.FAILED ->
                            stringResource(
                                R.string.downloads_queue_phase_failed,
                                statusMessage.value?.takeUnless { it == "null" }
                                    ?: stringResource(R.string.common_ui_unknown_error),
                            )
                        DownloadPhase.CANCELLED ->
                            stringResource(R.string.downloads_queue_phase_cancelled)
                        else -> stringResource(R.string.downloads_queue_phase_unknown)
                    }

                // Active work phases share the accent colour, waiting phases use the away colour,
                // and FAILED and CANCELLED use the danger colour.
                val statusChipColor =
                    when (status.value) {
                        DownloadPhase.DOWNLOADING,
                        DownloadPhase.VERIFYING,
                        DownloadPhase.UNPACKING,
                        DownloadPhase.PREPARING,
                        DownloadPhase.PATCHING,
                        DownloadPhase.FINALIZING,
                        DownloadPhase.APPLYING_DATA,
                        -> Accent
                        DownloadPhase.QUEUED,
                        DownloadPhase.PAUSED,
                        -> StatusAway
                        DownloadPhase.FAILED,
                        DownloadPhase.CANCELLED,
                        -> DangerRed
                        // COMPLETE alone gets the online colour, and any phase not listed falls
                        // back to the secondary text colour.
                        DownloadPhase.COMPLETE -> StatusOnline
                        else -> TextSecondary
                    }

                // A fixed "status" caption, a 4 dp gap, then the phase label in its colour, which
                // takes the rest of the width and is ellipsized to one line.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.downloads_queue_status_label),
                        color = TextSecondary,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = statusLabel,
                        modifier = Modifier.weight(1f),
                        color = statusChipColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // The bar stays while the phase is anything but COMPLETE; at COMPLETE it collapses
                // with a 180 ms fade and shrink unless showCompletedProgressBar is still true.
                AnimatedVisibility(
                    visible =
                        status.value != DownloadPhase.COMPLETE ||
                            showCompletedProgressBar.value,
                    exit =
                        fadeOut(animationSpec = tween(180)) +
                            shrinkVertically(animationSpec = tween(180)),
                ) {
                    // The bar and its percentage receive the pct worked out above, so the
                    // percentage text and the bar follow the same animated value.
                    DownloadQueueItemProgressContent(
                            activity = activity,
                            animationsActive = animationsActive,
                            pct = pct,
                            status = status,
                            animatedProgress = animatedProgress,
                        )
                }
            }
            // The button is disabled at COMPLETE and CANCELLED. DownloadQueueItemDeleteIcon greys
            // its tint on the same two phases, so a change to one test needs the same change to
            // the other.
            Box(contentAlignment = Alignment.Center) {
                IconButton(
                    onClick = { showDeleteDialog.value = true },
                    enabled = status.value != DownloadPhase.COMPLETE && status.value != DownloadPhase.CANCELLED,
                ) {
                    DownloadQueueItemDeleteIcon(status = status)
                }

                // The dialog stays composed as long as the shared flag is true, so dismissing and
                // confirming must both clear it or it reappears on the next recomposition.
                if (showDeleteDialog.value) {
                    // Confirming first clears the flag, then calls cancelDownload, which launches
                    // the coordinator's cancel in the background and returns at once. The row sees
                    // the result only when the status state changes.
                    activity.DownloadCancelWarningMenu(
                        visible = true,
                        onDismiss = { showDeleteDialog.value = false },
                        onConfirm = {
                            showDeleteDialog.value = false
                            DownloadService.cancelDownload(id)
                        },
                    )
                }
            }
            // The badge and its 8 dp gap appear only while a controller is connected.
            if (ControllerHelper.isControllerConnected()) {
                Spacer(modifier = Modifier.width(8.dp))
                // PlayStation pads get the cross glyph and every other controller gets "A".
                ControllerBadge(if (ControllerHelper.isPlayStationController()) "✕" else "A")
            }
        }
    }
}

/**
 * Draws the bar area under the status row: a 4 dp gap, then a 4 dp track that takes the free
 * width, then the percentage.
 */
@Composable
private fun DownloadQueueItemProgressContent(
    activity: UnifiedActivity,
    animationsActive: Boolean,
    pct: Int,
    status: State<DownloadPhase>,
    animatedProgress: State<Float>,
) {
    Spacer(modifier = Modifier.height(4.dp))

    // The track takes weight 1, so the bar gets whatever width the percentage text leaves.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A downloading job fills with the chasing stripes; the track spans the whole bar.
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .height(4.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(CardBorder),
        ) {
            // coerceIn keeps the fill inside the track if the animated value leaves the 0 to 1
            // range, so 1.02 is drawn as 1. The second argument is true only in the DOWNLOADING
            // phase.
            activity.DownloadChasingProgressBarContent(
                animatedProgress.value.coerceIn(0f, 1f),
                status.value == DownloadPhase.DOWNLOADING,
                animationsActive,
                Accent,
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The percentage is shown as given, so an animated value of 0.456 reads "46%".
        Text(text = "$pct%", color = TextSecondary, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * The bin icon is tinted danger red while cancelling is possible and secondary grey at COMPLETE
 * and CANCELLED, matching the button's enabled test.
 */
@Composable
private fun DownloadQueueItemDeleteIcon(status: State<DownloadPhase>) {
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = null,
        tint =
            if (status.value != DownloadPhase.COMPLETE && status.value != DownloadPhase.CANCELLED) {
                DangerRed
            } else {
                TextSecondary
            },
    )
}
