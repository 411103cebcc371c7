package com.caltania.cmod.feature.setup

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.caltania.cmod.R
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.runtime.container.ContainerCreation
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.content.ContentProfile
import com.caltania.cmod.runtime.content.ContentProfile.ContentType
import com.caltania.cmod.runtime.content.ContentsManager
import com.caltania.cmod.runtime.content.Downloader
import com.caltania.cmod.runtime.system.ImageFs
import com.caltania.cmod.runtime.system.SessionKeepAliveService
import com.caltania.cmod.shared.theme.WinNativeTheme
import com.caltania.cmod.shared.theme.winNativeFontFamily
import com.caltania.cmod.shared.ui.dialog.ContentDialog
import com.caltania.cmod.shared.util.Callback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private val turquoise = Color(0xFF3DD6C6)
private val completedTurquoise = Color(0xFF2A9D8F)
private val glassSurface = Color(0x14FFFFFF)
private val glassSurfaceActive = Color(0x29FFFFFF)
private val glassBorder = Color(0x33FFFFFF)
private val errorRed = Color(0xFFFF7A88)

/**
 * First-run setup in three pages: access (notifications, the system image), components (recommended
 * and single packages from the remote catalogue, installed one after another through a queue) and
 * containers (one per installed Wine or Proton, saved as the default for its architecture).
 * Controller focus is a region (0 the footer, 1 the page's items) and an index in it.
 */
class SetupWizardActivity : ComponentActivity() {
    /** A package of the remote catalogue. */
    data class RemotePackageSpec(val verName: String, val remoteUrl: String)

    /** The install the queue is busy with: [current] of [total], [progress] null while unpacking. */
    data class TransferState(
        val title: String,
        val status: String,
        val current: Int,
        val total: Int,
        val progress: Float?,
    )

    enum class QueueItemStatus { QUEUED, ACTIVE, FAILED }

    private val page = mutableIntStateOf(PAGE_PERMISSIONS)
    private val controllerActive = mutableStateOf(false)
    private val navRegion = mutableIntStateOf(0)
    private val navIdx = mutableIntStateOf(0)
    private val activate = mutableIntStateOf(0)

    val backgroundSessionEnabled = mutableStateOf(false)
    val notifDenied = mutableStateOf(false)
    val imageFsDone = mutableStateOf(false)
    val imageFsInstalling = mutableStateOf(false)
    val imageFsProgress = mutableIntStateOf(0)

    private val transferState = mutableStateOf<TransferState?>(null)
    private val wizardError = mutableStateOf<String?>(null)

    /** Why the last [installDownloadedPackage] failed, or null. */
    @Volatile var lastInstallFailureMessage: String? = null

    private val catalogLoading = mutableStateOf(true)
    private val recommended = mutableStateListOf<RemotePackageSpec>()
    private val catalogTabs = mutableStateListOf<Pair<ContentType, List<RemotePackageSpec>>>()
    private val runtimeProfiles = mutableStateListOf<ContentProfile>()

    /** Version names of the installed packages. */
    val advancedInstalledSet = mutableStateListOf<String>()
    val installQueue = ArrayList<RemotePackageSpec>()

    /** Queued, installing and failed packages by URL. */
    val queueStatus = mutableStateMapOf<String, QueueItemStatus>()
    var queueCompleted by mutableIntStateOf(0)
    var queueTotal by mutableIntStateOf(0)
    var queueWorkerRunning = false

    private lateinit var contentsManager: ContentsManager
    private lateinit var containerManager: ContainerManager

    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            backgroundSessionEnabled.value = granted
            notifDenied.value = !granted
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contentsManager = ContentsManager(this)
        containerManager = ContainerManager(this)
        page.intValue = intent.getIntExtra(EXTRA_PAGE, PAGE_PERMISSIONS)
        backgroundSessionEnabled.value = notificationsGranted()
        refreshWizardState()
        loadCatalog()
        setContent { WinNativeTheme { WizardScreen() } }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> setNav(
                1,
                if (navRegion.intValue == 1) (navIdx.intValue - 1).coerceAtLeast(0) else 0,
            )
            KeyEvent.KEYCODE_DPAD_DOWN -> setNav(1, if (navRegion.intValue == 1) navIdx.intValue + 1 else 0)
            KeyEvent.KEYCODE_DPAD_LEFT -> setNav(0, 0)
            KeyEvent.KEYCODE_DPAD_RIGHT -> setNav(0, 1)
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER ->
                if (navRegion.intValue == 0) {
                    goToPage(page.intValue + if (navIdx.intValue == 0) -1 else 1)
                } else {
                    activate.intValue++
                }
            KeyEvent.KEYCODE_BUTTON_B -> goToPage(page.intValue - 1)
            else -> return super.onKeyDown(keyCode, event)
        }
        controllerActive.value = true
        return true
    }

    fun setNav(region: Int, idx: Int) {
        navRegion.intValue = region
        navIdx.intValue = idx
    }

    /** Lays the content panel out for a newly shown page: controller focus goes to [idx] of [region]. */
    fun setContentLayout(region: Int, idx: Int) = setNav(region, idx)

    /**
     * Back before the first page leaves nothing to do; Next past the last one finishes the wizard,
     * and Next from the access page waits for the system image.
     */
    private fun goToPage(target: Int) {
        when {
            target < 0 -> Unit
            target >= PAGE_COUNT -> finish()
            page.intValue == PAGE_PERMISSIONS && target > PAGE_PERMISSIONS && !imageFsDone.value -> Unit
            else -> page.intValue = target
        }
    }

    private fun notificationsGranted(): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun requestNotifications() {
        if (notificationsGranted()) {
            backgroundSessionEnabled.value = true
        } else {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** Downloads the system image from the URL in settings and unpacks it, half the progress each. */
    fun installImageFs() {
        if (imageFsInstalling.value) return
        imageFsInstalling.value = true
        imageFsProgress.intValue = 0
        updateWizardError(null)
        SessionKeepAliveService.startDownload(applicationContext, IMAGEFS_TAG)
        // The hold is released on completion, which also comes when the activity's end cancels the install.
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                val archive = File(cacheDir, "imagefs.archive")
                try {
                    Downloader.downloadFileWinNativeFirst(
                        ImageFs.getImageUrl(this@SetupWizardActivity),
                        archive,
                    ) { done, total ->
                        if (total > 0) imageFsProgress.intValue = (done * 50 / total).toInt()
                    } && runCatching {
                        ImageFs.find(this@SetupWizardActivity).install(archive) {
                            imageFsProgress.intValue = 50 + it / 2
                        }
                    }.isSuccess
                } finally {
                    archive.delete()
                }
            }
            imageFsInstalling.value = false
            if (!ok) updateWizardError(getString(R.string.setup_wizard_unable_to_install_system_files))
            refreshWizardState()
        }.invokeOnCompletion { SessionKeepAliveService.stopDownload(applicationContext, IMAGEFS_TAG) }
    }

    private fun loadCatalog() {
        val url = ContentsManager.getContentsUrl(this)
        lifecycleScope.launch {
            val json = if (url.isEmpty()) null else withContext(Dispatchers.IO) {
                runCatching { Downloader.downloadString(url) }.getOrNull()
            }
            if (json != null) runCatching { applyCatalog(json) }
            catalogLoading.value = false
        }
    }

    /** Reads the catalogue (ContentsManager's format): one tab per type, and the entries marked "recommended". */
    private fun applyCatalog(json: String) {
        val array = JSONArray(json)
        val byType = LinkedHashMap<ContentType, MutableList<RemotePackageSpec>>()
        for (i in 0 until array.length()) {
            val entry = array.getJSONObject(i)
            val profile = runCatching { ContentProfile.fromJson(entry) }.getOrNull() ?: continue
            val spec = RemotePackageSpec(profile.verName, profile.remoteUrl ?: continue)
            byType.getOrPut(profile.type) { mutableListOf() }.add(spec)
            if (entry.optBoolean("recommended")) recommended.add(spec)
        }
        catalogTabs.addAll(byType.map { it.key to it.value })
    }

    /** Queues every recommended package; the worker passes over those already installed. */
    fun enqueueAllRecommended() {
        recommended.forEach { enqueueAdvancedComponent(it) }
    }

    /** Queues one package unless it is queued or installing already, and starts the worker. */
    fun enqueueAdvancedComponent(spec: RemotePackageSpec) {
        val status = queueStatus[spec.remoteUrl]
        if (status == QueueItemStatus.QUEUED || status == QueueItemStatus.ACTIVE) return
        installQueue.add(spec)
        queueStatus[spec.remoteUrl] = QueueItemStatus.QUEUED
        queueTotal += 1
        if (!queueWorkerRunning) {
            queueWorkerRunning = true
            SessionKeepAliveService.startDownload(applicationContext, QUEUE_TAG)
            lifecycleScope.launch { SetupWizardInstallQueueWorker(this@SetupWizardActivity, QUEUE_TAG).run() }
        }
    }

    fun updateTransferState(state: TransferState?) {
        transferState.value = state
    }

    fun updateWizardError(message: String?) {
        wizardError.value = message
    }

    /** Downloads [url] into the cache as [targetFileName], showing its progress; null on failure. */
    fun downloadFileToCache(targetFileName: String, url: String, index: Int, total: Int, displayName: String): File? {
        val file = File(File(cacheDir, "setup_downloads"), targetFileName)
        val status = getString(R.string.setup_wizard_downloading, targetFileName)
        val ok = Downloader.downloadFileWinNativeFirst(url, file) { done, size ->
            updateTransferState(
                TransferState(displayName, status, index, total, if (size > 0) done.toFloat() / size else null),
            )
        }
        if (ok) return file
        updateWizardError(getString(R.string.setup_wizard_install_failed_reason, displayName))
        return null
    }

    /** Unpacks and installs a downloaded package, remembering it was [remoteUrl]; null on failure. */
    fun installDownloadedPackage(file: File, remoteUrl: String): ContentProfile? {
        lastInstallFailureMessage = null
        var installed: ContentProfile? = null
        val callback = object : ContentsManager.OnInstallFinishedCallback {
            var extracted = false

            override fun onFailed(reason: ContentsManager.InstallFailedReason, e: Exception?) {
                lastInstallFailureMessage = getString(
                    R.string.setup_wizard_install_failed_reason,
                    e?.message ?: reason.name,
                )
            }

            override fun onSucceed(profile: ContentProfile) {
                if (extracted) {
                    installed = profile
                } else {
                    extracted = true
                    contentsManager.finishInstallContent(profile, this)
                }
            }
        }
        contentsManager.extraContentFile(Uri.fromFile(file), callback, null)
        installed?.let { contentsManager.registerRemoteProfileAlias(remoteUrl, it) }
        return installed
    }

    fun refreshAdvancedInstalledSet() {
        contentsManager.syncContents()
        val names = ContentType.entries
            .flatMap { contentsManager.getProfiles(it) }
            .filter { it.isInstalled }
            .map { it.verName }
        advancedInstalledSet.retainAll(names.toSet())
        names.filter { it !in advancedInstalledSet }.forEach { advancedInstalledSet.add(it) }
    }

    fun refreshWizardState() {
        imageFsDone.value = ImageFs.find(this).isValid()
        refreshAdvancedInstalledSet()
        runtimeProfiles.clear()
        runtimeProfiles.addAll(RUNTIME_TYPES.flatMap { contentsManager.getProfiles(it) }.filter { it.isInstalled })
    }

    private fun findContainerFor(profile: ContentProfile): Container? =
        containerManager.containers.firstOrNull { it.wineVersion == ContentsManager.entryName(profile) }

    /** The container that runs [profile], made (named [displayName]) when there is none yet. */
    suspend fun ensureContainerForProfile(profile: ContentProfile, displayName: String): Container {
        findContainerFor(profile)?.let { return it }
        val container = suspendCoroutine<Container?> { continuation ->
            ContainerCreation.createContainerForProfileAsync(
                this,
                containerManager,
                contentsManager,
                profile,
                Callback { continuation.resume(it) },
            )
        } ?: throw IllegalStateException(getString(R.string.setup_wizard_no_runtime_installed))
        container.name = displayName
        container.saveData()
        return container
    }

    /** Opens the settings' container editor on [container] in the main screen. */
    private fun openContainerSettings(container: Container) {
        startActivity(
            Intent().setClassName(this, UNIFIED_ACTIVITY)
                .putExtra(EXTRA_SETTINGS_ITEM, "CONTAINERS")
                .putExtra(EXTRA_EDIT_CONTAINER_ID, container.id),
        )
    }

    @Composable
    private fun WizardScreen() {
        LaunchedEffect(page.intValue) { showContentPanelLayoutOne() }
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.setup_wizard_title), fontSize = 20.sp, fontFamily = interFont)
                Text(stringResource(R.string.setup_wizard_step_format, page.intValue + 1, PAGE_COUNT), fontSize = 12.sp)
                Column(Modifier.weight(1f)) {
                    when (page.intValue) {
                        PAGE_PERMISSIONS -> PermissionsPage()
                        PAGE_COMPONENTS -> ComponentsPage()
                        else -> ContainersPage()
                    }
                }
                wizardError.value?.let { Text(it, color = errorRed, fontSize = 12.sp) }
                transferState.value?.let { TransferPanel(it) }
                Footer()
            }
        }
    }

    @Composable
    private fun Footer() {
        val last = page.intValue == PAGE_COUNT - 1
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (page.intValue > 0) {
                TextButton(
                    onClick = { goToPage(page.intValue - 1) },
                    modifier = Modifier.navHighlight(footerHighlighted(0), 8.dp),
                ) {
                    Text(stringResource(R.string.common_ui_back))
                }
            }
            Spacer(Modifier.weight(1f))
            Button(
                onClick = { goToPage(page.intValue + 1) },
                enabled = page.intValue != PAGE_PERMISSIONS || imageFsDone.value,
                modifier = Modifier.navHighlight(footerHighlighted(1), 8.dp),
            ) {
                Text(stringResource(if (last) R.string.setup_wizard_finish else R.string.setup_wizard_next))
            }
        }
    }

    private fun footerHighlighted(idx: Int) =
        controllerActive.value && navRegion.intValue == 0 && navIdx.intValue == idx

    @Composable
    private fun TransferPanel(state: TransferState) {
        Column(Modifier.fillMaxWidth()) {
            Text("${state.title} (${state.current}/${state.total})", fontSize = 12.sp)
            Text(state.status, fontSize = 11.sp)
            if (state.progress != null) {
                LinearProgressIndicator(
                    progress = { state.progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = turquoise,
                )
            }
        }
    }

    @Composable
    private fun PermissionsPage() {
        val lastActivate = remember { mutableIntStateOf(activate.intValue) }
        LaunchedEffect(activate.intValue) {
            if (activate.intValue == lastActivate.intValue) return@LaunchedEffect
            lastActivate.intValue = activate.intValue
            if (navRegion.intValue != 1) return@LaunchedEffect
            when (navIdx.intValue) {
                1 -> requestNotifications()
                2 -> if (!imageFsDone.value) installImageFs()
            }
        }
        Text(stringResource(R.string.setup_wizard_required_access), fontSize = 16.sp)
        Spacer(Modifier.padding(4.dp))
        PagePermissionsNotifCard(this@SetupWizardActivity, controllerActive, navRegion, navIdx)(Modifier.fillMaxWidth())
        Spacer(Modifier.padding(4.dp))
        PagePermissionsSystemCard(
            this@SetupWizardActivity,
            controllerActive,
            navRegion,
            navIdx,
        )(Modifier.fillMaxWidth())
    }

    @Composable
    fun WizardActionCard(
        mod: Modifier,
        title: String,
        required: String,
        isDone: Boolean,
        status: String,
        onClick: () -> Unit,
        enabled: Boolean = true,
        loadProgress: Float? = null,
        highlighted: Boolean,
    ) {
        val shape = RoundedCornerShape(10.dp)
        Column(
            mod
                .background(glassSurface, shape)
                .border(1.dp, if (isDone) completedTurquoise else glassBorder, shape)
                .navHighlight(highlighted, 10.dp)
                .clickable(enabled = enabled && !isDone, onClick = onClick)
                .padding(14.dp),
        ) {
            Text(title, fontSize = 14.sp, fontFamily = interFont)
            Text(required, fontSize = 10.sp, color = Color(0xFF7A8FA8))
            Text(status, fontSize = 12.sp, color = if (isDone) completedTurquoise else turquoise)
            if (loadProgress != null) {
                LinearProgressIndicator(
                    progress = { loadProgress },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    color = turquoise,
                )
            }
        }
    }

    @Composable
    private fun ComponentsPage() {
        var tab by remember { mutableIntStateOf(0) }
        val listState = rememberLazyListState()
        val lastActivate = remember { mutableStateOf(activate.intValue) }
        val isRecommendedTab = tab == 0
        val tabProfiles =
            if (isRecommendedTab) recommended.toList() else catalogTabs.getOrNull(tab - 1)?.second.orEmpty()
        val installAllSlots = if (isRecommendedTab) 1 else 0
        val allRecommendedInstalled = recommended.all { it.verName in advancedInstalledSet }
        LaunchedEffect(activate.intValue) {
            activateAdvancedComponent(
                lastActivate,
                isRecommendedTab,
                allRecommendedInstalled,
                this@SetupWizardActivity,
                tabProfiles,
                installAllSlots,
                activate,
                navRegion,
                navIdx,
            )
        }
        LaunchedEffect(navIdx.intValue) { scrollToSelectedOnRegion(navRegion, listState, navIdx) }
        Text(stringResource(R.string.setup_wizard_recommended_components), fontSize = 16.sp)
        Text(stringResource(R.string.setup_wizard_recommended_components_description), fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            val labels = listOf(stringResource(R.string.setup_wizard_recommended_label)) +
                catalogTabs.map { it.first.typeName }
            labels.forEachIndexed { i, label ->
                Text(
                    label,
                    color = if (i == tab) turquoise else Color(0xFF7A8FA8),
                    modifier = Modifier.clickable { tab = i }.padding(vertical = 6.dp),
                )
            }
        }
        when {
            catalogLoading.value -> Text(stringResource(R.string.setup_wizard_loading_components))
            tabProfiles.isEmpty() -> Text(stringResource(R.string.setup_wizard_no_components_available))
            else -> LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (isRecommendedTab) {
                    item {
                        with(
                            InstallAllItemContent(
                                allRecommendedInstalled, controllerActive, navRegion, navIdx,
                                highlightInstallAll = advancedInstalledSet.none { name ->
                                    recommended.any { it.verName == name }
                                } && queueStatus.isEmpty(),
                                glassSurfaceActive,
                                glassSurface,
                                completedTurquoise,
                                glassBorder,
                                turquoise,
                                this@SetupWizardActivity,
                            ),
                        ) { Content() }
                    }
                }
                itemsIndexed(tabProfiles) { rowIndex, spec -> ComponentRow(rowIndex, installAllSlots, spec) }
            }
        }
    }

    @Composable
    private fun ComponentRow(rowIndex: Int, installAllSlots: Int, spec: RemotePackageSpec) {
        val status = queueStatus[spec.remoteUrl]
        val highlighted = controllerActive.value && navRegion.intValue == 1 &&
            navIdx.intValue == rowIndex + installAllSlots
        Row(
            Modifier.fillMaxWidth().navHighlight(highlighted, 8.dp).padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(spec.verName, modifier = Modifier.weight(1f), fontSize = 13.sp)
            when {
                spec.verName in advancedInstalledSet -> Text(
                    stringResource(R.string.common_ui_installed),
                    color = completedTurquoise,
                    fontSize = 12.sp,
                )
                status == QueueItemStatus.QUEUED -> Text(
                    stringResource(R.string.downloads_queue_phase_queued),
                    fontSize = 12.sp,
                )
                status == QueueItemStatus.ACTIVE -> Text(
                    transferState.value?.status ?: stringResource(R.string.setup_wizard_installing),
                    fontSize = 12.sp,
                )
                else -> {
                    if (status == QueueItemStatus.FAILED) {
                        Text(stringResource(R.string.common_ui_failed), color = errorRed, fontSize = 12.sp)
                    }
                    TextButton(
                        onClick = InstallComponentAction(this@SetupWizardActivity, rowIndex, installAllSlots, spec),
                    ) {
                        Text(stringResource(R.string.setup_wizard_download_and_install), fontSize = 12.sp)
                    }
                }
            }
        }
    }

    @Composable
    private fun ContainersPage() {
        Text(stringResource(R.string.setup_wizard_containers), fontSize = 16.sp)
        Text(stringResource(R.string.setup_wizard_containers_description), fontSize = 11.sp)
        if (runtimeProfiles.isEmpty()) {
            Text(stringResource(R.string.setup_wizard_no_runtime_installed), fontSize = 13.sp)
            Text(stringResource(R.string.setup_wizard_no_runtime_hint), fontSize = 11.sp)
        }
        runtimeProfiles.forEachIndexed { index, profile -> RuntimeContainerCard(index, profile) }
    }

    @Composable
    private fun RuntimeContainerCard(index: Int, profile: ContentProfile) {
        val isArm64 = profile.verName.contains("arm64ec", ignoreCase = true)
        val displayName = "${profile.type.typeName} ${profile.verName}"
        val existing = remember(profile) { mutableStateOf(findContainerFor(profile)) }
        var creating by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        val highlighted = controllerActive.value && navRegion.intValue == 1 && navIdx.intValue == index
        val createContainer = {
            if (!creating) {
                creating = true
                scope.launch {
                    RuntimeContainerCardContainerLoader(
                        this@SetupWizardActivity,
                        profile,
                        displayName,
                        isArm64,
                    )()?.let { existing.value = it }
                    creating = false
                }
            }
        }
        val openSettings = { existing.value?.let { openContainerSettings(it) } ?: Unit }
        val lastActivate = remember { mutableStateOf(activate.intValue) }
        LaunchedEffect(activate.intValue) {
            RuntimeContainerCardEffect(
                activate.intValue,
                lastActivate,
                highlighted,
                createContainer,
                openSettings,
                existing,
            )()
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp).navHighlight(highlighted, 8.dp).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(displayName, fontSize = 13.sp)
                Text(
                    stringResource(
                        if (isArm64) {
                            R.string.setup_wizard_recommended_arm64ec
                        } else {
                            R.string.setup_wizard_recommended_x86_64
                        },
                    ),
                    fontSize = 10.sp,
                    color = Color(0xFF7A8FA8),
                )
                existing.value?.let { Text(it.name, fontSize = 11.sp, color = completedTurquoise) }
            }
            Button(
                onClick = {
                    setNav(1, index)
                    if (existing.value == null) createContainer() else openSettings()
                },
                enabled = !creating,
            ) {
                if (existing.value == null) {
                    with(RuntimeContainerCardCreatingContent(creating, false, turquoise)) { invoke() }
                } else {
                    with(RuntimeContainerCardDefaultSettingsContent(false)) { invoke() }
                }
            }
        }
    }

    companion object {
        /** Intent extra: the page to open on (0 access, 1 components, 2 containers). */
        const val EXTRA_PAGE = "setup_wizard_page"
        const val PAGE_PERMISSIONS = 0
        const val PAGE_COMPONENTS = 1
        const val PAGE_CONTAINERS = 2
        private const val PAGE_COUNT = 3

        /** The main screen and the extras that open its settings on one container. */
        const val UNIFIED_ACTIVITY = "com.caltania.cmod.app.shell.UnifiedActivity"
        const val EXTRA_SETTINGS_ITEM = "settings_item"
        const val EXTRA_EDIT_CONTAINER_ID = "edit_container_id"

        private const val IMAGEFS_TAG = "setup_wizard_imagefs"
        private const val QUEUE_TAG = "setup_wizard_queue"
        private const val PREF_DEFAULT_ARM64_CONTAINER_ID = "default_arm64_container_id"
        private const val PREF_DEFAULT_X86_CONTAINER_ID = "default_x86_container_id"
        private val RUNTIME_TYPES = listOf(ContentType.CONTENT_TYPE_WINE, ContentType.CONTENT_TYPE_PROTON)

        val interFont: FontFamily = winNativeFontFamily

        fun saveDefaultArm64ContainerId(context: Context, id: Int) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(PREF_DEFAULT_ARM64_CONTAINER_ID, id)
                .apply()
        }

        fun saveDefaultX86ContainerId(context: Context, id: Int) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(PREF_DEFAULT_X86_CONTAINER_ID, id)
                .apply()
        }

        /** Names (as containers record them) of the installed Wine and Proton packages. */
        private fun installedRuntimeNames(context: Context): Set<String> {
            val manager = ContentsManager(context)
            return RUNTIME_TYPES
                .flatMap { manager.getProfiles(it) }
                .filter { it.isInstalled }
                .map { ContentsManager.entryName(it) }
                .toSet()
        }

        private fun isUsable(container: Container, runtimes: Set<String>) =
            container.rootDir.isDirectory && container.wineVersion in runtimes

        /** True when the container's folder exists and the Wine or Proton it runs is installed. */
        fun isContainerUsable(context: Context, container: Container): Boolean =
            isUsable(container, installedRuntimeNames(context))

        /** The saved Arm64 default, else the x86 one, else the first container, of those usable; null when none is. */
        fun getPreferredGameContainer(context: Context, containerManager: ContainerManager): Container? {
            val runtimes = installedRuntimeNames(context)
            val usable = containerManager.containers.filter { isUsable(it, runtimes) }
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return listOf(PREF_DEFAULT_ARM64_CONTAINER_ID, PREF_DEFAULT_X86_CONTAINER_ID)
                .firstNotNullOfOrNull { key -> usable.firstOrNull { it.id == prefs.getInt(key, -1) } }
                ?: usable.firstOrNull()
        }

        /**
         * Tells that a game cannot start for want of a runtime ([wineVersion], when the game's
         * container names one) or of a container, and opens the wizard on the page that gives it.
         */
        fun promptToInstallWineOrCreateContainer(context: Context, wineVersion: String? = null) {
            val runtimes = installedRuntimeNames(context)
            val runtimeReady = if (wineVersion.isNullOrBlank()) runtimes.isNotEmpty() else wineVersion in runtimes
            val message =
                if (runtimeReady) {
                    context.getString(R.string.setup_wizard_containers_description)
                } else {
                    context.getString(R.string.setup_wizard_no_runtime_installed) + "\n" +
                        context.getString(R.string.setup_wizard_no_runtime_hint)
                }
            ContentDialog.alert(context, message) {
                context.startActivity(
                    Intent(context, SetupWizardActivity::class.java)
                        .putExtra(EXTRA_PAGE, if (runtimeReady) PAGE_CONTAINERS else PAGE_COMPONENTS),
                )
            }
        }
    }
}

/** A turquoise outline while controller focus is on the element. */
fun Modifier.navHighlight(active: Boolean, cornerRadius: Dp): Modifier =
    if (active) border(2.dp, turquoise, RoundedCornerShape(cornerRadius)) else this

/** Brings item [index] of the list into view. */
suspend fun scrollToSelected(listState: LazyListState, index: Int) {
    listState.animateScrollToItem(index)
}
