/*
 * Manages graphics drivers as folders under the app's files directory: a zip that is either picked
 * by hand or downloaded from a repository's release is unpacked into its own folder, and a folder
 * can be deleted. Repositories are a name and URL list saved as a JSON array in the default
 * preferences; tapping one fetches its releases into a map keyed by URL, and each asset in it can
 * be installed. The installed list, the repositories and that map are Compose state read by
 * DriversScreen, so every change is a reassignment or map write that redraws the page. Downloads
 * and unpacking run on the IO dispatcher inside lifecycleScope, and results return to the main
 * thread before state or toasts are touched.
 */
package com.caltania.cmod.feature.settings

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.caltania.cmod.R
import com.caltania.cmod.app.shell.UnifiedActivity
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.CardDark
import com.caltania.cmod.feature.stores.steam.DangerRed
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.feature.stores.steam.TextSecondary
import com.caltania.cmod.runtime.content.Downloader
import com.caltania.cmod.shared.io.StorageUtils
import com.caltania.cmod.shared.ui.focus.rememberSettingsContentNav
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import com.caltania.cmod.shared.ui.nav.paneNavItem
import com.caltania.cmod.shared.ui.toast.WinToast
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.zip.ZipInputStream

/** An installed graphics driver: its folder under the drivers folder. */
data class InstalledDriverItem(val name: String, val dir: File, val sizeBytes: Long)

/** A repository that publishes drivers. */
data class DriverRepo(val name: String, val url: String)

/** A release of a driver repository: its version and the driver archives published with it. */
data class DriverRelease(val version: String, val assets: List<DriverAsset>)

/** A driver archive of a release; [sizeBytes] is -1 when the repository gives none. */
data class DriverAsset(val name: String, val url: String, val sizeBytes: Long)

/** A repository's releases as the page shows them: loading, failed, or loaded. */
sealed interface DriverReleasesUi {
    /**
     * A repository with no entry in the map at all is a fourth case: not requested yet.
     */
    data object Loading : DriverReleasesUi
    data object Failed : DriverReleasesUi
    data class Loaded(val releases: List<DriverRelease>) : DriverReleasesUi
}

/** The Drivers settings page: installed drivers (install from a file, remove) and repositories. */
class DriversFragment : Fragment() {
    /**
     * Replaced as a whole by refreshInstalled; the list is never changed in place.
     */
    private val installed = mutableStateOf<List<InstalledDriverItem>>(emptyList())
    /**
     * Set from loadRepos when the view is created and afterwards only by saveRepos, which also
     * persists it.
     */
    private val repos = mutableStateOf<List<DriverRepo>>(emptyList())
    /** Releases by repository URL; a repository not in it has not been loaded yet. */
    private val releases = mutableStateMapOf<String, DriverReleasesUi>()

    /**
     * Registered as a field, at construction, because activity result launchers must be registered
     * before the fragment starts. A cancelled picker gives null and nothing happens.
     */
    private val pickDriver = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { installDriver(uri) }
    }

    /**
     * Not created here: refreshInstalled treats a missing folder as empty, and installDriver's
     * mkdirs creates it together with the target folder.
     */
    val driversDir: File get() = File(requireContext().filesDir, "drivers")

    /**
     * Looked up on each use, so it needs the fragment attached to a context.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(requireContext())

    /**
     * The installed list and the saved repositories are read before the Compose view is built, so
     * the first frame already shows them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        refreshInstalled()
        repos.value = loadRepos()
        return ComposeView(requireContext()).apply { setContent { DriversScreen() } }
    }

    private fun refreshInstalled() {
        // Only subfolders count as drivers, sorted case-insensitively; each size comes from
        // StorageUtils.getFolderSize on the calling thread.
        installed.value = (driversDir.listFiles()?.filter { it.isDirectory } ?: emptyList())
            .sortedBy { it.name.lowercase() }
            .map { InstalledDriverItem(it.name, it, StorageUtils.getFolderSize(it.path)) }
    }

    /** Unpacks a driver archive, off the main thread, into its own folder, named after the file. */
    suspend fun installDriver(uri: Uri) {
        val context = requireContext()
        // The display name from the content provider is preferred, then the URI's last path
        // segment, then "driver".
        val fileName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "driver"
        // Only the last path segment, and not one of dots only, which would name the drivers folder or its parent.
        val dirName = File(fileName.substringBeforeLast('.')).name
        // Examples: "turnip.zip" gives "turnip", "a/b.zip" gives "b", and "..zip" gives "." which
        // falls back to "driver".
        val target = File(driversDir, dirName.takeIf { it.trim('.').isNotEmpty() } ?: "driver")
        // Any exception in this block, the checks below included, becomes ok = false instead of
        // propagating.
        val ok = withContext(Dispatchers.IO) { runCatching {
            // An earlier install with the same name is wiped first, so a reinstall replaces its
            // files instead of merging with them.
            target.deleteRecursively()
            target.mkdirs()
            // A null stream throws here and counts as a failed install.
            context.contentResolver.openInputStream(uri)!!.use { input ->
                ZipInputStream(input).use { zip ->
                    var entry = zip.nextEntry
                    var count = 0
                    while (entry != null) {
                        val out = File(target, entry.name)
                        // An entry such as "../x" normalizes to a path outside target and fails
                        // the whole install before anything is written for it.
                        check(out.toPath().normalize().startsWith(target.toPath())) { "Entry ${entry.name} lies outside $target" }
                        // Directory entries are created as folders; file entries get their parent
                        // folders first, since an archive may list a file before its folder.
                        if (entry.isDirectory) out.mkdirs() else {
                            out.parentFile?.mkdirs()
                            // copyTo reads only to the end of the current entry, because
                            // ZipInputStream stops at each entry's boundary.
                            out.outputStream().use { zip.copyTo(it) }
                            count++
                        }
                        entry = zip.nextEntry
                    }
                    // An archive that yields no file entries, such as one holding only folders or
                    // data that is not a zip, counts as a failure.
                    check(count > 0)
                }
            }
        }.isSuccess }
        // A failed install leaves no partial folder behind.
        if (!ok) target.deleteRecursively()
        // This runs back on the main thread after withContext, so the toast and refreshInstalled's
        // state write happen there.
        WinToast.show(
            context,
            if (ok) R.string.settings_drivers_installed_success else R.string.settings_drivers_install_failed,
        )
        // Refreshed on both outcomes, since a folder of the same name was deleted either way.
        refreshInstalled()
    }

    fun removeDriver(driver: InstalledDriverItem) {
        // The deletion runs on the calling thread before the list is read again.
        driver.dir.deleteRecursively()
        refreshInstalled()
    }

    /** Reads [repo]'s releases from its URL (a GitHub repository's page URL reads its releases API). */
    fun fetchReleases(repo: DriverRepo) {
        // Loading is written first so the row shows it at once, and the row's tap guard ignores
        // taps until the result lands.
        releases[repo.url] = DriverReleasesUi.Loading
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // A network error, a body that is not a JSON array, or an asset missing its name
                // or download URL all end as Failed.
                runCatching { parseReleases(Downloader.downloadString(releasesUrl(repo.url))) }
            }
            // Each fetch overwrites the entry, so tapping again after Loaded or Failed reloads the
            // releases.
            releases[repo.url] = result.fold({ DriverReleasesUi.Loaded(it) }, { DriverReleasesUi.Failed })
        }
    }

    /** Downloads a release's driver archive and installs it as a file picked by hand would be. */
    fun installAsset(asset: DriverAsset) {
        val context = requireContext()
        lifecycleScope.launch {
            // Only the part of the asset's name after its last slash names the file, inside the
            // cache folder.
            val file = File(context.cacheDir, asset.name.substringAfterLast('/'))
            val ok = withContext(Dispatchers.IO) {
                // The progress callback is ignored; only the boolean result decides what comes
                // next.
                Downloader.downloadFileWinNativeFirst(asset.url, file) { _, _ -> }
            }
            if (ok) {
                // installDriver suspends until unpacking ends, so the file still exists while it
                // is read, and the driver's folder is named after this file.
                installDriver(Uri.fromFile(file))
            } else {
                WinToast.show(context, R.string.settings_drivers_repo_download_failed)
            }
            // The cached archive is deleted whatever the outcome of the download or the install.
            file.delete()
        }
    }

    fun loadRepos(): List<DriverRepo> {
        // A missing setting reads as "[]", giving an empty list; each stored object must have both
        // a name and a url.
        val array = JSONArray(prefs.getString(PREF_DRIVER_REPOS, "[]"))
        return (0 until array.length()).map {
            array.getJSONObject(it).let { o -> DriverRepo(o.getString("name"), o.getString("url")) }
        }
    }

    private fun saveRepos(list: List<DriverRepo>) {
        // State is set before the write, and apply() writes in the background, so the page shows
        // the change at once.
        repos.value = list
        val array = JSONArray()
        list.forEach { array.put(JSONObject().put("name", it.name).put("url", it.url)) }
        prefs.edit().putString(PREF_DRIVER_REPOS, array.toString()).apply()
    }

    @Composable
    private fun DriversScreen() {
        // Each pending value that is non-null shows its confirmation dialog below; setting it back
        // to null hides the dialog.
        val driverPendingRemoval = remember { mutableStateOf<InstalledDriverItem?>(null) }
        // The index travels with the repository because removal is by position.
        val repoPendingRemoval = remember { mutableStateOf<Pair<Int, DriverRepo>?>(null) }
        // The index of the repository edited, -1 for a new one; null while the form is closed.
        val editing = remember { mutableStateOf<Int?>(null) }
        // The form fields live outside the dialog, so their text stays until Add or Edit fills
        // them again.
        val name = remember { mutableStateOf("") }
        val url = remember { mutableStateOf("") }
        // Null when the hosting activity is not a UnifiedActivity; rememberSettingsContentNav
        // receives that null.
        val navBridge = (requireActivity() as? UnifiedActivity)?.settingsNavBridge
        CompositionLocalProvider(LocalPaneNav provides rememberSettingsContentNav(navBridge)) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Header(stringResource(R.string.settings_drivers_manager_header))
                PageAction(stringResource(R.string.settings_drivers_install), Accent) {
                    // Both the zip and the generic binary type are offered so archives without a
                    // zip type can be picked; installDriver fails anything that unpacks to no
                    // files.
                    pickDriver.launch(arrayOf("application/zip", "application/octet-stream"))
                }
                installed.value.forEach { driver ->
                    PageRow(driver.name, StorageUtils.formatBinarySize(driver.sizeBytes)) {
                        PageAction(stringResource(R.string.common_ui_remove), DangerRed) {
                            driverPendingRemoval.value = driver
                        }
                    }
                }
                Header(stringResource(R.string.settings_drivers_github_repos))
                // Add clears the form and opens it with -1, meaning a new repository.
                PageAction(stringResource(R.string.common_ui_add), Accent) {
                    name.value = ""
                    url.value = ""
                    editing.value = -1
                }
                // The index is needed because edit and removal address repositories by position.
                repos.value.forEachIndexed { index, repo ->
                    val loaded = releases[repo.url]
                    // One summary line for each of the four states, the missing entry included.
                    val summary = when (loaded) {
                        null -> stringResource(R.string.settings_drivers_repo_tap_to_load)
                        DriverReleasesUi.Loading -> stringResource(R.string.settings_drivers_repo_loading_releases)
                        DriverReleasesUi.Failed -> stringResource(R.string.settings_drivers_repo_fetch_failed)
                        is DriverReleasesUi.Loaded -> stringResource(
                            R.string.settings_drivers_repo_release_count,
                            loaded.releases.size,
                        )
                    }
                    // Tapping the row loads or reloads releases, except while a fetch is already
                    // in progress.
                    PageRow(
                        repo.name,
                        summary,
                        Modifier.clickable { if (loaded != DriverReleasesUi.Loading) fetchReleases(repo) },
                    ) {
                        PageAction(stringResource(R.string.common_ui_edit), TextPrimary) {
                            name.value = repo.name
                            url.value = repo.url
                            editing.value = index
                        }
                        PageAction(stringResource(R.string.common_ui_remove), DangerRed) {
                            repoPendingRemoval.value = index to repo
                        }
                    }
                    (loaded as? DriverReleasesUi.Loaded)?.releases?.forEach { release ->
                        Header(release.version.ifEmpty { stringResource(R.string.settings_drivers_repo_no_version) })
                        if (release.assets.isEmpty()) {
                            Header(stringResource(R.string.settings_drivers_repo_no_release_assets))
                        }
                        release.assets.forEach { asset ->
                            val size = if (asset.sizeBytes < 0) {
                                stringResource(R.string.settings_drivers_repo_unknown_size)
                            } else {
                                StorageUtils.formatBinarySize(asset.sizeBytes)
                            }
                            PageRow(asset.name, size) {
                                PageAction(stringResource(R.string.common_ui_install), Accent) { installAsset(asset) }
                            }
                        }
                    }
                }
            }
        }
        // The dialogs are composed outside the scrolling Column, so they are not part of its
        // content.
        driverPendingRemoval.value?.let { DriverRemoveDialogContent(::removeDriver, it, driverPendingRemoval) }
        // The removal filters by position, so another entry with the same name and URL stays in
        // the list.
        repoPendingRemoval.value?.let { (index, repo) ->
            DriverRepoRemoveDialogContent(
                repo,
                { i -> saveRepos(repos.value.filterIndexed { j, _ -> j != i }) },
                index,
                repoPendingRemoval,
            )
        }
        // The dialog shows while editing is non-null; dismissing or confirming sets it back to
        // null.
        editing.value?.let { index ->
            Dialog(
                onDismissRequest = { editing.value = null },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                // For -1 getOrNull gives null, which tells the form it is adding rather than
                // editing.
                RepoEditDialogContent(
                    existing = repos.value.getOrNull(index),
                    name = name,
                    url = url,
                    onDismiss = { editing.value = null },
                    onConfirm = { n, u ->
                        val repo = DriverRepo(n, u)
                        saveRepos(
                            if (index < 0) {
                                // A new repository is appended; an edited one replaces the entry
                                // at its index.
                                repos.value + repo
                            } else {
                                repos.value.mapIndexed { j, r -> if (j == index) repo else r }
                            },
                        )
                        editing.value = null
                    },
                )
            }
        }
    }

    companion object {
        /**
         * Preference key of the JSON array of {name, url} objects.
         */
        const val PREF_DRIVER_REPOS = "driver_repos"

        /** The releases API of a github.com repository page URL; any other URL is read as is. */
        fun releasesUrl(repoUrl: String): String {
            val path = Regex("^https?://(www\\.)?github\\.com/([^/]+)/([^/?#]+?)(\\.git)?/?$").find(repoUrl.trim())
                ?: return repoUrl.trim()
            return "https://api.github.com/repos/${path.groupValues[2]}/${path.groupValues[3]}/releases"
        }

        /** A releases list as GitHub gives it: tag (or name) and the assets of each release. */
        fun parseReleases(json: String): List<DriverRelease> {
            // The body must be a JSON array; anything else, such as an error object, throws, and
            // fetchReleases turns that into Failed.
            val array = JSONArray(json)
            return (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                // A release without an assets array gets none.
                val assets = o.optJSONArray("assets") ?: JSONArray()
                // optString gives an empty string for a missing tag_name, and then name is tried;
                // with both missing the page shows its no-version text.
                DriverRelease(
                    o.optString("tag_name").ifEmpty { o.optString("name") },
                    (0 until assets.length()).map { j ->
                        assets.getJSONObject(j).let { a ->
                            DriverAsset(
                                a.getString("name"),
                                a.getString("browser_download_url"),
                                a.optLong("size", -1L),
                            )
                        }
                    },
                )
            }
        }
    }
}

/**
 * A small label above each group of rows; its top padding sets the groups apart.
 */
@Composable
internal fun Header(text: String) {
    Text(
        text,
        color = TextSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * The caller's modifier comes first, so a clickable it passes covers the whole card, padding
 * included.
 */
@Composable
internal fun PageRow(title: String, summary: String, modifier: Modifier = Modifier, actions: @Composable () -> Unit) {
    Row(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CardDark).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The weight gives the text the width left once the actions at the right take their
        // natural size.
        Column(Modifier.weight(1f)) {
            Text(title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(summary, color = TextSecondary, fontSize = 12.sp)
        }
        actions()
    }
}

/**
 * A plain text action, both a pane navigation item and clickable with the same callback.
 */
@Composable
internal fun PageAction(label: String, color: androidx.compose.ui.graphics.Color, onClick: () -> Unit) {
    Text(
        label, color = color, fontSize = 13.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier
            .paneNavItem(cornerRadius = 8.dp, onClick = onClick)
            .clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
    )
}
