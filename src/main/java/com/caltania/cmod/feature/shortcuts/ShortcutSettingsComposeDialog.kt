package com.caltania.cmod.feature.shortcuts

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatDialog
import androidx.compose.ui.platform.ComposeView
import com.caltania.cmod.R
import com.caltania.cmod.feature.setup.SetupWizardActivity
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.container.Shortcut
import com.caltania.cmod.runtime.wine.WineUtils
import com.caltania.cmod.shared.io.FileUtils
import com.caltania.cmod.shared.theme.WinNativeTheme
import com.caltania.cmod.shared.ui.dialog.WinNativePromptContent
import java.io.File
import java.util.UUID

/**
 * The per-game settings of a library launcher: the arguments its executable is started with,
 * kept in the launcher's extras. OK saves them; Cancel leaves the launcher as it was.
 */
class ShortcutSettingsComposeDialog(activity: Activity, private val shortcut: Shortcut) : AppCompatDialog(activity) {
    private val content = WinNativePromptContent(
        shortcut.name + ": " + activity.getString(R.string.shortcuts_properties_exec_arguments),
        shortcut.getExtra("execArgs"),
        this,
    ) { args ->
        shortcut.putExtra("execArgs", args.orEmpty().trim().ifEmpty { null })
        shortcut.saveData()
    }

    init {
        setContentView(ComposeView(activity).apply { setContent { WinNativeTheme { content() } } })
    }

    companion object {
        /**
         * Makes the library launcher of store game [gameId] ([gameSource] STEAM or EPIC) in the
         * preferred container, running [exePath] when given; null when no container is usable.
         */
        fun createLibraryShortcut(
            context: Context,
            containerManager: ContainerManager,
            gameSource: String,
            gameId: Int,
            exePath: String?,
            name: String,
        ): Shortcut? {
            val container = SetupWizardActivity.getPreferredGameContainer(context, containerManager) ?: return null
            container.desktopDir.mkdirs()
            val file = File(container.desktopDir, name.replace("/", "_") + ".desktop")
            val exec = exePath?.let { "wine \"" + WineUtils.hostPathToMappedWinePath(container, it) + "\"" }.orEmpty()
            FileUtils.writeString(
                file,
                "[Desktop Entry]\nType=Application\nName=$name\nExec=$exec\n\n[Extra Data]\n" +
                    "game_source=$gameSource\napp_id=$gameId\ncontainer_id=${container.id}\n" +
                    "uuid=${UUID.randomUUID()}\n",
            )
            return Shortcut(container, file)
        }
    }
}
