/*
 * Shows a Steam game's Workshop items in a near-full-screen dialog and provides the pieces that
 * draw them. WorkshopDialog owns the state. It fetches the item list as JSON through SteamService
 * and maps each entry to a StoreWorkshopItem, whose installed flag comes from a metadata file on
 * disk. It then filters the items by the trimmed search text and passes its state holders to
 * WorkshopDialogContent. Changing reloadKey fetches the list again, and WorkshopList shows a
 * spinner for any id in its busy set. StoreWorkshopScreen, WorkshopHeader, WorkshopSearchBar,
 * WorkshopStatus and WorkshopList take no state of their own: parameters and callbacks drive them.
 */
package com.caltania.cmod.app.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.data.SteamApp
import com.caltania.cmod.feature.stores.steam.service.SteamService
import com.caltania.cmod.feature.stores.steam.workshop.WorkshopModsGenerator
import org.json.JSONArray

/**
 * Colours of the Workshop dialog, written as 0xAARRGGBB with full alpha.
 */
val WsBg = Color(0xFF14141A)
val WsBorder = Color(0xFF2A2A3A)
val WsTextSecondary = Color(0xFF7A8FA8)

/** A Workshop item of a game, and whether it is installed here. */
data class StoreWorkshopItem(
    val publishedFileId: Long,
    val manifestId: Long,
    val title: String,
    val fileSizeBytes: Long,
    val timeUpdated: Long,
    val previewImageUrl: String?,
    val installed: Boolean,
)

/**
 * LOADING while a fetch runs, ERROR when it yielded no JSON, READY once allItems holds the parsed
 * list.
 */
enum class WorkshopLoadState { LOADING, ERROR, READY }

/**
 * The Workshop dialog of a Steam game: loads the game's Workshop items from Steam (again on each
 * retry), filters them by the search text, and installs or uninstalls them.
 */
@Composable
fun WorkshopDialog(app: SteamApp, activity: UnifiedActivity, onDismissRequest: () -> Unit) {
    // Tied to the dialog's composition: coroutines launched in it are cancelled when the dialog
    // leaves the screen.
    val scope = rememberCoroutineScope()
    val loadState = remember { mutableStateOf(WorkshopLoadState.LOADING) }
    val errorMessage = remember { mutableStateOf("") }
    val allItems = remember { mutableStateOf(emptyList<StoreWorkshopItem>()) }
    val query = remember { mutableStateOf("") }
    // A snapshot list, so adding or removing an id recomposes the rows that read it.
    val busyIds = remember { mutableStateListOf<Long>() }
    // Only a key for the effect below. Any new value, for example 0 becoming 1, restarts the
    // fetch.
    val reloadKey = remember { mutableStateOf(0) }
    LaunchedEffect(app.id, reloadKey.value) {
        // Reset on every run, so a retry after ERROR shows the loading state again.
        loadState.value = WorkshopLoadState.LOADING
        // Any exception from the session or the request is caught, and its message (empty if it
        // has none) is kept for the error view. A call that returns null also ends in ERROR, and
        // the message an earlier failure left stays in place.
        val json = runCatching { SteamService.withWnSession { it.getWorkshopItems(app.id) } }
            .onFailure { errorMessage.value = it.message.orEmpty() }.getOrNull()
        if (json == null) {
            loadState.value = WorkshopLoadState.ERROR
            return@LaunchedEffect
        }
        // getLong requires publishedfileid in every entry. The other fields use opt getters, which
        // give 0 or an empty string when a field is absent.
        val arr = JSONArray(json)
        allItems.value = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val id = o.getLong("publishedfileid")
            // An empty preview_url becomes null. installed is true only when the item's metadata
            // file exists as a regular file, checked on this coroutine for each entry.
            StoreWorkshopItem(
                publishedFileId = id,
                manifestId = o.optLong("hcontent_file"),
                title = o.optString("title"),
                fileSizeBytes = o.optLong("file_size"),
                timeUpdated = o.optLong("time_updated"),
                previewImageUrl = o.optString("preview_url").ifEmpty { null },
                installed = WorkshopModsGenerator.metaFile(activity, app.id, id).isFile,
            )
        }
        loadState.value = WorkshopLoadState.READY
    }
    // Filtering runs on every recomposition with the latest items. Surrounding spaces are trimmed,
    // so "  map " matches a title containing "Map".
    val q = query.value.trim()
    val filtered = allItems.value.filter { q.isEmpty() || it.title.contains(q, ignoreCase = true) }
    // Turning off the platform default width lets the surface take 95% of the window in both
    // directions.
    Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.95f), shape = RoundedCornerShape(18.dp), color = WsBg) {
            // Receives the state holders themselves rather than their values, so the content can
            // write the query, busy ids, items and reload key. The returned value is then invoked
            // to draw.
            WorkshopDialogContent(
                app.name,
                filtered,
                busyIds,
                query,
                allItems,
                activity,
                scope,
                app.id,
                reloadKey,
                onDismissRequest,
                loadState,
                errorMessage,
            )()
        }
    }
}

/**
 * Forwards its parameters to WorkshopStoreContent in that function's own order and invokes the
 * result. A blank error message is passed on as null.
 */
@Composable
internal fun StoreWorkshopScreen(
    title: String,
    state: WorkshopLoadState,
    errorMessage: String?,
    items: List<StoreWorkshopItem>,
    query: String,
    busyIds: Set<Long>,
    onQueryChange: (String) -> Unit,
    onDownload: (Long) -> Unit,
    onUninstall: (Long) -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    WorkshopStoreContent(
        title,
        state,
        items,
        onDismiss,
        query,
        onQueryChange,
        errorMessage?.ifBlank { null },
        onRetry,
        busyIds,
        onDownload,
        onUninstall,
    )()
}

/**
 * Title row: the Workshop label above the game title, with the item count after a middle dot when
 * count is non-null (for example "Portal · 12"), and a close button that calls onClose.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun WorkshopHeader(title: String, count: Int?, onClose: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the close button leaves.
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(R.string.workshop_title),
                color = TextPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                if (count != null) "$title · $count" else title,
                color = WsTextSecondary,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
        }
        IconButton(
            onClick = onClose,
            content = `ComposableSingletons$WorkshopScreenKt`.lambda_1 as @Composable () -> Unit,
        )
    }
}

/**
 * A single-line search field with a Clear button that sets the query to an empty string. enabled
 * applies to both.
 */
@Composable
internal fun WorkshopSearchBar(query: String, enabled: Boolean, onQueryChange: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            enabled = enabled,
            singleLine = true,
            placeholder = { Text(stringResource(R.string.workshop_search_items)) },
            modifier = Modifier.weight(1f),
        )
        // The Clear button exists only while the query is non-empty.
        if (query.isNotEmpty()) {
            TextButton(onClick = { onQueryChange("") }, enabled = enabled) {
                Text(stringResource(R.string.workshop_clear_search), color = Accent)
            }
        }
    }
}

/**
 * A centred status panel. A null icon draws a progress spinner instead, so one piece serves both
 * the loading state and the message states.
 */
@Composable
internal fun WorkshopStatus(
    icon: ImageVector?,
    title: String,
    subtitle: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = WsTextSecondary, modifier = Modifier.size(40.dp))
        } else {
            CircularProgressIndicator(color = Accent)
        }
        Spacer(Modifier.size(12.dp))
        Text(title, color = TextPrimary, fontWeight = FontWeight.Bold)
        Text(subtitle, color = WsTextSecondary, style = MaterialTheme.typography.bodySmall)
        // The action button appears only when both its label and its callback are given.
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) { Text(actionLabel, color = Accent) }
        }
    }
}

/** The items, each with its preview, size and an Install or Uninstall button (a spinner while busy). */
@Composable
internal fun WorkshopList(
    items: List<StoreWorkshopItem>,
    busyIds: Set<Long>,
    onInstall: (Long) -> Unit,
    onUninstall: (Long) -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows are keyed by publishedFileId, so ids must be unique: LazyColumn rejects duplicate
        // keys. The key also keeps each row's state with its item when the filter changes.
        items(items, key = { it.publishedFileId }) { item ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(CardDark).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 48 dp image slot keeps the text column aligned from row to row, including
                // rows whose preview URL is null.
                AsyncImage(
                    model = item.previewImageUrl,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)),
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // A blank title is replaced by a string formatted with the item's id.
                    Text(
                        item.title.ifBlank { stringResource(R.string.workshop_item_fallback, item.publishedFileId) },
                        color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // formatShortFileSize writes the byte count with short units in the device's
                    // locale, so 1,500,000 bytes shows as about 1.5 MB.
                    Text(
                        android.text.format.Formatter.formatShortFileSize(
                            androidx.compose.ui.platform.LocalContext.current,
                            item.fileSizeBytes,
                        ),
                        color = WsTextSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                when {
                    // Busy is checked before installed: while an operation runs on an item,
                    // neither button shows, so that row cannot start a second one.
                    item.publishedFileId in busyIds -> CircularProgressIndicator(
                        Modifier.size(20.dp),
                        color = Accent,
                        strokeWidth = 2.dp,
                    )
                    // An installed item offers only Uninstall and any other item only Install.
                    // Both buttons pass the item's id, not the item itself.
                    item.installed -> TextButton(onClick = { onUninstall(item.publishedFileId) }) {
                        Text(stringResource(R.string.common_ui_uninstall), color = DangerRed)
                    }
                    else -> TextButton(onClick = { onInstall(item.publishedFileId) }) {
                        Text(stringResource(R.string.common_ui_install), color = Accent)
                    }
                }
            }
        }
    }
}
