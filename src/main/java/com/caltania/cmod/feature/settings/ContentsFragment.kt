package com.caltania.cmod.feature.settings

import android.net.Uri
import android.os.Bundle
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
import com.caltania.cmod.runtime.content.Downloader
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

    private val pickContent = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { install(uri, null) }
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

    /** Rebuilds the page's state from the manager's profiles of the current type. */
    fun publishState() {
        val profiles = manager.getProfiles(currentContentType)
        profilesByKey = profiles.associateBy { ContentsManager.entryName(it) }
        val items = profiles.map { ComponentItem(ContentsManager.entryName(it), it.verName, it.desc) }
        state.value = state.value.copy(
            currentType = currentContentType,
            installed = items.filterIndexed { i, _ -> profiles[i].isInstalled },
            available = items.filterIndexed { i, _ -> !profiles[i].isInstalled },
            conflict = conflictingContentPath?.let { ComponentsConflict(it) },
            autoCreateContainer = autoCreateContainer,
        )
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

    /** Downloads a remote package and installs it; the remote URL then points at the installed package. */
    fun downloadRemoteContent(profile: ContentProfile) {
        val url = profile.remoteUrl ?: return
        lifecycleScope.launch {
            val file = File(requireContext().cacheDir, "content_download")
            val ok = withContext(Dispatchers.IO) { Downloader.downloadFileWinNativeFirst(url, file) { _, _ -> } }
            if (ok) install(Uri.fromFile(file), url) else WinToast.show(requireContext(), R.string.settings_content_install_failed)
            file.delete()
        }
    }

    private suspend fun install(uri: Uri, remoteUrl: String?) {
        var installed: ContentProfile? = null
        withContext(Dispatchers.IO) {
            val callback = object : ContentsManager.OnInstallFinishedCallback {
                override fun onFailed(reason: ContentsManager.InstallFailedReason, e: Exception?) = Unit

                override fun onSucceed(profile: ContentProfile) {
                    if (installed == null && !profile.isInstalled) {
                        manager.finishInstallContent(profile, this)
                    } else {
                        installed = profile
                    }
                }
            }
            manager.extraContentFile(uri, callback, null)
            installed?.let { p -> remoteUrl?.let { manager.registerRemoteProfileAlias(it, p); manager.syncContents() } }
        }
        WinToast.show(
            requireContext(),
            if (installed != null) R.string.settings_content_installed_success else R.string.settings_content_install_failed,
        )
        publishState()
    }
}
