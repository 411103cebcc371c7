package com.caltania.cmod.feature.settings

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.caltania.cmod.R
import com.caltania.cmod.runtime.content.ContentProfile
import com.caltania.cmod.runtime.content.ContentsManager
import com.caltania.cmod.runtime.system.SessionKeepAliveService
import com.caltania.cmod.shared.ui.toast.WinToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** The Components settings page: installed and remote packages of each content type. */
class ContentsFragment : Fragment() {
    lateinit var manager: ContentsManager
    var currentContentType = ContentProfile.ContentType.CONTENT_TYPE_WINE
    var autoCreateContainer = true
    var conflictingContentPath: String? = null
    var profilesByKey: Map<String, ContentProfile> = emptyMap()
    val componentsState get() = state.value
    private val state = mutableStateOf(ComponentsState())

    /** Sizes of installed packages by install folder, and of remote ones by URL (-1: not announced). */
    val installedSizeCache = HashMap<String, Long>()
    val installedSizeFetchesInFlight = HashSet<String>()
    val remoteSizeCache = HashMap<String, Long>()
    val remoteSizeFetchesInFlight = HashSet<String>()

    private val pickContent = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) install(uri, null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        manager = ContentsManager(requireContext())
        autoCreateContainer = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean("components_auto_create_container", true)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { syncContentsInBackground() }
            publishState()
        }
        val content = ContentsFragmentContent(this)
        return ComposeView(requireContext()).apply { setContent { content() } }
    }

    /** Rebuilds the page's state from the manager's profiles of the current type; sizes not known yet are fetched. */
    fun publishState() {
        val profiles = manager.getProfiles(currentContentType)
            .sortedWith(VerNameThenComparator(VerCodeDescendingComparator(OfficialDescendingComparator())))
        profilesByKey = profiles.associateBy { ContentsManager.entryName(it) }
        val items = profiles.map { p ->
            val size = if (p.isInstalled) installedSizeCache[manager.getInstallDir(p).path] else p.remoteUrl?.let { remoteSizeCache[it] }
            ComponentItem(ContentsManager.entryName(p), p.verName, p.desc, size)
        }
        state.value = state.value.copy(
            currentType = currentContentType,
            installed = items.filterIndexed { i, _ -> profiles[i].isInstalled },
            available = items.filterIndexed { i, _ -> !profiles[i].isInstalled },
            conflict = conflictingContentPath?.let { ComponentsConflict(it) },
            autoCreateContainer = autoCreateContainer,
        )
        val dirs = profiles.filter { it.isInstalled }.map { manager.getInstallDir(it).path }
            .filter { it !in installedSizeCache && installedSizeFetchesInFlight.add(it) }
        val urls = profiles.filter { !it.isInstalled }.mapNotNull { it.remoteUrl }
            .filter { it !in remoteSizeCache && remoteSizeFetchesInFlight.add(it) }
        if (dirs.isNotEmpty()) lifecycleScope.launch { fetchInstalledSizes(dirs) }
        // A probe that fails leaves its URL in flight, so it is not asked again on every publish.
        if (urls.isNotEmpty()) lifecycleScope.launch { runCatching { fetchRemoteSizes(urls) } }
    }

    /** Shows the progress card; from another thread the update is posted to the main thread, in order. */
    fun updateDownloadProgress(title: String, detail: String, progress: Float? = null, indeterminate: Boolean = false) {
        val progressState = ComponentsDownloadProgress(title, detail, progress, indeterminate)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            state.value = state.value.copy(downloadProgress = progressState)
        } else {
            Handler(Looper.getMainLooper())
                .post(MainThreadRunnable { state.value = state.value.copy(downloadProgress = progressState) })
        }
    }

    fun clearDownloadProgress() {
        state.value = state.value.copy(downloadProgress = null)
    }

    /** The installed profile with the same type and version as [profile], if any. */
    fun findInstalledProfileFor(profile: ContentProfile): ContentProfile? =
        manager.getProfiles(profile.type).firstOrNull { it.isInstalled && ContentsManager.entryName(it) == ContentsManager.entryName(profile) }

    /** Shows the already-installed popup naming the folder [profile] is installed in. */
    fun showConflictingContentDialog(profile: ContentProfile) {
        conflictingContentPath = manager.getInstallDir(profile).path
        publishState()
    }

    fun selectContentType(type: ContentProfile.ContentType) {
        currentContentType = type
        publishState()
    }

    fun promptInstallFromFile() {
        pickContent.launch(arrayOf("*/*"))
    }

    fun onRemoveRequested(profile: ContentProfile) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { removeContentProfile(profile) }
            publishState()
        }
    }

    /** Reads the remote catalogue from the contents URL set in settings. */
    fun refreshRemoteProfiles() {
        val url = ContentsManager.getContentsUrl(requireContext())
        if (url.isEmpty()) return
        state.value = state.value.copy(isRefreshing = true, loadFailed = false)
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { runCatching { applyRemoteProfiles(downloadRemoteJson(url)) }.isSuccess }
            state.value = state.value.copy(isRefreshing = false, loadFailed = !ok)
            publishState()
        }
    }

    /**
     * Downloads a remote package and installs it; the remote URL then points at the installed
     * package. A version installed already gets the conflict popup instead.
     */
    fun downloadRemoteContent(profile: ContentProfile) {
        val url = profile.remoteUrl ?: return
        DownloadRemoteContentInstalledProfile(this, profile)()?.let {
            showConflictingContentDialog(it)
            return
        }
        val appCtx = requireContext().applicationContext
        val file = File(requireContext().cacheDir, "content_download")
        updateDownloadProgress(getString(R.string.settings_content_downloading_title), profile.verName, null, true)
        SessionKeepAliveService.startDownload(appCtx, INSTALL_KEEP_ALIVE_TAG)
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { DownloadRemoteContentSuccess(url, file, this@ContentsFragment, profile)() }
            if (ok) {
                install(Uri.fromFile(file), url) { file.delete() }
            } else {
                SessionKeepAliveService.stopDownload(appCtx, INSTALL_KEEP_ALIVE_TAG)
                file.delete()
                clearDownloadProgress()
                WinToast.show(requireContext(), R.string.settings_content_download_failed)
            }
        }.invokeOnCompletion { cause ->
            // Leaving the page cancels the download: its hold goes too.
            if (cause != null) SessionKeepAliveService.stopDownload(appCtx, INSTALL_KEEP_ALIVE_TAG)
        }
    }

    /** Extracts and installs the package at [uri] off the main thread; [remoteUrl] is where it was downloaded from. */
    private fun install(uri: Uri, remoteUrl: String?, after: () -> Unit = {}) {
        val appCtx = requireContext().applicationContext
        SessionKeepAliveService.startDownload(appCtx, INSTALL_KEEP_ALIVE_TAG)
        updateDownloadProgress(getString(R.string.settings_content_preparing_package), "", null, true)
        val callback = InstallSelectedContentCallback(this, remoteUrl, getString(R.string.settings_content_installed_success))
        val job = InstallSelectedContentJob(appCtx, INSTALL_KEEP_ALIVE_TAG, this, uri, callback, ContentsFragmentExtractionProgress(this))
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { job() }
            after()
        }
    }

    companion object {
        const val INSTALL_KEEP_ALIVE_TAG = "content_install"
    }
}
