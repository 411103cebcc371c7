/*
 * Loads a remote component catalogue for one container's install popup and installs the components
 * the user picks. ComponentInstallerSheet fetches the catalogue once on the IO dispatcher and
 * moves uiState from Loading to Loaded or Error. installStates is a map keyed by
 * CatalogComponent.name. installComponent writes Running, Done or Failed into it, and
 * ComponentList reads it to choose each row's label and whether an Install action shows. Both
 * holders are created in the sheet and handed to the dialog content, so installs and the list
 * share them.
 */
package com.caltania.cmod.feature.settings

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caltania.cmod.R
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.CardBorder
import com.caltania.cmod.feature.stores.steam.CardDark
import com.caltania.cmod.feature.stores.steam.DangerRed
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.TextSecondary
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.runtime.content.ContentProfile
import com.caltania.cmod.runtime.content.ContentsManager
import com.caltania.cmod.runtime.content.Downloader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Aliases of the store palette colours.
 */
internal val SheetRoot = CardDark
internal val SheetOutline = CardBorder
internal val SheetAccent = Accent

/** A component of the remote catalogue; [name] keys its install state. */
data class CatalogComponent(val name: String, val profile: ContentProfile)

/** The catalogue as the sheet shows it. */
sealed interface CatalogUiState {
    data object Loading : CatalogUiState
    class Error(val message: String) : CatalogUiState
    class Loaded(val items: List<CatalogComponent>) : CatalogUiState
}

/** A component's install: running (with what it is doing), done, or failed. */
sealed interface InstallUi {
    /**
     * label is the text the row shows while the install runs, such as the downloading title
     * followed by a percentage.
     */
    data class Running(val label: String) : InstallUi
    data object Done : InstallUi
    data class Failed(val label: String) : InstallUi
}

/**
 * The "install components" popup of a container: the remote catalogue's components (every type
 * but the Wine and Proton runtimes), not installed yet, each installable into the app's contents,
 * where the container's settings pick them up.
 */
@Composable
fun ComponentInstallerSheet(container: Container, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An absent key means no install was tried for that component yet, and its row offers Install.
    val installStates = remember { mutableStateMapOf<String, InstallUi>() }
    val uiState = remember { mutableStateOf<CatalogUiState>(CatalogUiState.Loading) }
    // Keyed on Unit, so the fetch runs once when the sheet enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) {
        uiState.value = withContext(Dispatchers.IO) {
            // Any exception from the download, parsing or profile lookup becomes an Error state
            // carrying its message, or its toString when the message is null.
            runCatching {
                val manager = ContentsManager(context)
                // The remote profiles must be set from the downloaded text before getProfiles is
                // queried, so the lookups below see the catalogue.
                manager.setRemoteProfiles(Downloader.downloadString(ContentsManager.getContentsUrl(context)))
                // Each row name joins the type name and the version name with a space; that string
                // is also the key into installStates.
                ContentProfile.ContentType.entries
                    .filter { it != ContentProfile.ContentType.CONTENT_TYPE_WINE && it != ContentProfile.ContentType.CONTENT_TYPE_PROTON }
                    .flatMap { manager.getProfiles(it) }
                    .filter { !it.isInstalled }
                    .map { CatalogComponent("${it.type.typeName} ${it.verName}", it) }
            }.fold({ CatalogUiState.Loaded(it) }, { CatalogUiState.Error(it.message ?: it.toString()) })
        }
    }
    // Rebuilt only when container changes; the states passed in are observable holders, so the
    // content still sees their current values.
    val content = remember(container) { ComponentInstallerSheetContent(container, onDismiss, installStates, scope, context, uiState) }
    // Turning off the platform default width lets the content size itself instead of the system
    // dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) { content() }
}

/** Downloads [item]'s package and installs it, reporting each step into [installStates]. */
suspend fun installComponent(installStates: SnapshotStateMap<String, InstallUi>, item: CatalogComponent, context: Context, container: Container) {
    // A profile without a remote URL returns before any state is written, so its row keeps its
    // current state.
    val url = item.profile.remoteUrl ?: return
    // The package is downloaded into the app cache under a name derived from the profile's entry
    // name.
    val file = File(context.cacheDir, "component_" + ContentsManager.entryName(item.profile))
    val downloading = context.getString(R.string.settings_content_downloading_title)
    installStates[item.name] = InstallUi.Running(downloading)
    // The percentage uses integer division, e.g. 512 of 2048 bytes gives 25%. When total is 0 or
    // less, the label stays on the plain downloading title.
    if (!Downloader.downloadFileWinNativeFirst(url, file) { done, total -> if (total > 0) installStates[item.name] = InstallUi.Running("$downloading ${done * 100 / total}%") }) {
        installStates[item.name] = InstallUi.Failed(context.getString(R.string.settings_content_download_failed))
        return
    }
    installStates[item.name] = InstallUi.Running(context.getString(R.string.settings_content_installing_title))
    val manager = ContentsManager(context)
    var installed: ContentProfile? = null
    // onSucceed can report a profile that is not installed yet; the callback then passes it back
    // to finishInstallContent with itself. Only a profile that reports isInstalled is kept, so
    // onFailed leaves installed null.
    val callback = object : ContentsManager.OnInstallFinishedCallback {
        override fun onFailed(reason: ContentsManager.InstallFailedReason, e: Exception?) = Unit

        override fun onSucceed(profile: ContentProfile) {
            if (profile.isInstalled) installed = profile else manager.finishInstallContent(profile, this)
        }
    }
    // Extraction errors are swallowed here; whether the callback kept an installed profile decides
    // the result.
    runCatching { manager.extraContentFile(Uri.fromFile(file), callback, null) }
    // The downloaded file is deleted whether the install worked or not.
    file.delete()
    installStates[item.name] = installed?.let {
        // On success, the download URL is registered as an alias of the installed profile before
        // the row turns Done.
        manager.registerRemoteProfileAlias(url, it)
        InstallUi.Done
    } ?: InstallUi.Failed(context.getString(R.string.settings_content_install_failed))
}

/**
 * Shows a small section caption above the title, with a Close action at the end of the row.
 */
@Composable
fun SheetHeader(title: String, onDismiss: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.settings_content_components), color = TextSecondary, fontSize = 12.sp)
            Text(title, color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        PageAction(stringResource(R.string.common_ui_close), TextSecondary, onDismiss)
    }
}

@Composable
fun SheetCentered(content: @Composable () -> Unit) {
    // Fills the available space and centres its content in it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}

@Composable
fun ErrorContent(state: CatalogUiState.Error) {
    Text(state.message, color = DangerRed, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
}

/**
 * Running and Done rows have no action. A Failed row shows its reason and offers Install again as
 * a retry. The value returned by onInstall is not used.
 */
@Composable
fun ComponentList(items: List<CatalogComponent>, installStates: SnapshotStateMap<String, InstallUi>, onInstall: (CatalogComponent) -> Any) {
    if (items.isEmpty()) {
        // An empty catalogue shows a centred message instead of the list.
        SheetCentered { Text(stringResource(R.string.setup_wizard_no_components_available), color = TextSecondary, fontSize = 13.sp) }
        return
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items.forEach { item ->
            when (val install = installStates[item.name]) {
                null -> PageRow(item.name, item.profile.desc) { PageAction(stringResource(R.string.common_ui_install), Accent) { onInstall(item) } }
                is InstallUi.Running -> PageRow(item.name, install.label) {}
                InstallUi.Done -> PageRow(item.name, stringResource(R.string.common_ui_installed)) {}
                is InstallUi.Failed -> PageRow(item.name, install.label) {
                    PageAction(stringResource(R.string.common_ui_install), Accent) { onInstall(item) }
                }
            }
        }
    }
}
