package com.caltania.cmod.feature.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.caltania.cmod.R
import com.caltania.cmod.app.shell.UnifiedActivity
import com.caltania.cmod.feature.stores.steam.Accent
import com.caltania.cmod.feature.stores.steam.CardBorder
import com.caltania.cmod.feature.stores.steam.DangerRed
import com.caltania.cmod.feature.stores.steam.TextPrimary
import com.caltania.cmod.shared.ui.dialog.PopupDialog
import com.caltania.cmod.shared.ui.focus.rememberSettingsContentNav
import com.caltania.cmod.shared.ui.nav.LocalPaneNav
import org.json.JSONArray
import org.json.JSONObject

/** A container preset: its name and the Box64 and FEXCore environment settings it sets (unset ones are absent). */
data class ContainerPreset(val name: String, val env: Map<String, String> = emptyMap())

/**
 * The Presets settings page: the user's container presets, made, renamed, duplicated and removed;
 * a preset opened shows its Box64 and FEXCore settings, saved as they are edited.
 */
class PresetsFragment : Fragment() {
    private val presets = mutableStateOf<List<ContainerPreset>>(emptyList())

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(requireContext())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        presets.value = loadPresetList()
        return ComposeView(requireContext()).apply { setContent { PresetsScreen() } }
    }

    /** The stored presets; an entry stored as a bare name has no settings. */
    fun loadPresetList(): List<ContainerPreset> {
        val array = JSONArray(prefs.getString(PREF_PRESETS, "[]"))
        return (0 until array.length()).map { i ->
            val o = array.optJSONObject(i) ?: return@map ContainerPreset(array.getString(i))
            val env = o.optJSONObject("env") ?: JSONObject()
            ContainerPreset(o.getString("name"), env.keys().asSequence().associateWith { env.getString(it) })
        }
    }

    private fun savePresets(list: List<ContainerPreset>) {
        presets.value = list
        val array = JSONArray()
        list.forEach { array.put(JSONObject().put("name", it.name).put("env", JSONObject(it.env))) }
        prefs.edit().putString(PREF_PRESETS, array.toString()).apply()
    }

    /** [name], or with a number after it when a preset already has that name. */
    private fun uniqueName(name: String): String {
        val names = presets.value.map { it.name }
        return if (name !in names) name else generateSequence(2) { it + 1 }.map { "$name ($it)" }.first { it !in names }
    }

    @Composable
    private fun PresetsScreen() {
        // The prompt: its text, and the index renamed (-1 for a new preset); null while closed.
        val prompting = remember { mutableStateOf<Int?>(null) }
        val text = remember { mutableStateOf("") }
        val pendingDuplicate = remember { mutableStateOf<Int?>(null) }
        val pendingRemoval = remember { mutableStateOf<Int?>(null) }
        val opened = remember { mutableStateOf<Int?>(null) }
        val navBridge = (requireActivity() as? UnifiedActivity)?.settingsNavBridge
        CompositionLocalProvider(LocalPaneNav provides rememberSettingsContentNav(navBridge)) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Header(stringResource(R.string.container_presets_custom))
                PageAction(stringResource(R.string.container_presets_new), Accent) {
                    text.value = ""
                    prompting.value = -1
                }
                presets.value.forEachIndexed { index, preset ->
                    val name = preset.name
                    val summary = preset.env.entries.joinToString(" ") { "${it.key}=${it.value}" }
                        .ifEmpty { stringResource(R.string.container_presets_no_description) }
                    PageRow(
                        name,
                        summary,
                        Modifier.clickable { opened.value = if (opened.value == index) null else index },
                    ) {
                        PageAction(stringResource(R.string.container_presets_rename), TextPrimary) {
                            text.value = name
                            prompting.value = index
                        }
                        PageAction(stringResource(R.string.common_ui_duplicate), TextPrimary) {
                            pendingDuplicate.value = index
                        }
                        PageAction(stringResource(R.string.common_ui_remove), DangerRed) {
                            pendingRemoval.value = index
                        }
                    }
                    if (opened.value == index) PresetSettings(index, preset)
                }
            }
        }
        prompting.value?.let { index ->
            NamePrompt(
                title = stringResource(
                    if (index < 0) R.string.container_presets_new else R.string.container_presets_rename,
                ),
                text = text,
                onDismiss = { prompting.value = null },
                onConfirm = {
                    val name = text.value.trim()
                    if (name.isNotEmpty()) {
                        savePresets(
                            if (index < 0) presets.value + ContainerPreset(uniqueName(name))
                            else presets.value.mapIndexed { i, old ->
                                if (i == index && old.name != name) old.copy(name = uniqueName(name)) else old
                            },
                        )
                        prompting.value = null
                    }
                },
            )
        }
        pendingDuplicate.value?.let { index ->
            PopupDialog(
                title = presets.value[index].name,
                message = stringResource(R.string.container_presets_confirm_duplicate),
                confirmLabel = stringResource(R.string.common_ui_duplicate),
                onConfirm = {
                    savePresets(presets.value + presets.value[index].let { it.copy(name = uniqueName(it.name)) })
                    pendingDuplicate.value = null
                },
                onDismiss = { pendingDuplicate.value = null },
            )
        }
        pendingRemoval.value?.let { index ->
            PopupDialog(
                title = presets.value[index].name,
                message = stringResource(R.string.container_presets_confirm_remove),
                confirmLabel = stringResource(R.string.common_ui_remove),
                confirmContentColor = DangerRed,
                onConfirm = {
                    savePresets(presets.value.filterIndexed { i, _ -> i != index })
                    opened.value = null
                    pendingRemoval.value = null
                },
                onDismiss = { pendingRemoval.value = null },
            )
        }
    }

    /** The preset's settings, each a text field; a change is saved at once, an emptied field unsets it. */
    @Composable
    private fun PresetSettings(index: Int, preset: ContainerPreset) {
        Header(stringResource(R.string.container_presets_changes_auto_saved))
        PRESET_ENV_VARS.forEach { key ->
            PageRow(key, "") {
                BasicTextField(
                    value = preset.env[key].orEmpty(),
                    onValueChange = { value ->
                        val env = if (value.isBlank()) preset.env - key else preset.env + (key to value.trim())
                        savePresets(presets.value.mapIndexed { i, p -> if (i == index) p.copy(env = env) else p })
                    },
                    singleLine = true,
                    textStyle = TextStyle(color = TextPrimary),
                    cursorBrush = SolidColor(Accent),
                    modifier = Modifier.width(120.dp).background(CardBorder).padding(6.dp),
                )
            }
        }
    }

    companion object {
        const val PREF_PRESETS = "container_presets"

        /** The settings a preset holds: the Box64 and FEXCore environment variables the app has help texts for. */
        val PRESET_ENV_VARS: List<String> =
            listOf(
                "AES", "AVX", "CPUTYPE", "DYNACACHE", "DYNAREC", "DYNAREC_ALIGNED_ATOMICS", "DYNAREC_BIGBLOCK",
                "DYNAREC_CALLRET", "DYNAREC_DF", "DYNAREC_DIRTY", "DYNAREC_FASTNAN", "DYNAREC_FASTROUND",
                "DYNAREC_FORWARD",
                "DYNAREC_NATIVEFLAGS", "DYNAREC_NOARCH", "DYNAREC_PAUSE", "DYNAREC_SAFEFLAGS", "DYNAREC_SEP",
                "DYNAREC_STRONGMEM", "DYNAREC_VOLATILE_METADATA", "DYNAREC_WAIT", "DYNAREC_WEAKBARRIER",
                "DYNAREC_X87DOUBLE",
                "MAXCPU", "MMAP32", "PCLMULQDQ", "SHAEXT", "SSE42", "SSE_FLUSHTO0", "UNITY", "UNITYPLAYER",
                "X87_NO80BITS",
            ).map { "BOX64_$it" } +
                listOf(
                    "DISABLEL2CACHE", "DYNAMICL1CACHE", "DYNAMICL1CACHEDECREASECOUNTHEURISTIC",
                    "DYNAMICL1CACHEINCREASECOUNTHEURISTIC",
                    "HALFBARRIERTSOENABLED", "HIDEHYBRID", "HIDEHYPERVISORBIT", "HOSTFEATURES",
                    "KERNELUNALIGNEDATOMICBACKPATCHING",
                    "MAXINST", "MEMCPYSETTSOENABLED", "MONOHACKS", "MULTIBLOCK", "SMALLTSCSCALE", "SMC_CHECKS",
                    "STRICTINPROCESSSPLITLOCKS", "TSOENABLED", "VECTORTSOENABLED", "VOLATILEMETADATA",
                    "X87REDUCEDPRECISION",
                ).map { "FEX_$it" }
    }
}

/** Asks for a name in [text]: Confirm runs [onConfirm], Back or Cancel [onDismiss]. */
@Composable
internal fun NamePrompt(title: String, text: MutableState<String>, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val focusManager = LocalFocusManager.current
    val confirm = stringResource(R.string.common_ui_confirm)
    val content = remember(title, text, focusManager, onDismiss, onConfirm) {
        PromptDialogBoxContent(title, text, focusManager, onDismiss, confirm, onConfirm)
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
            with(content) { invoke() }
        }
    }
}
