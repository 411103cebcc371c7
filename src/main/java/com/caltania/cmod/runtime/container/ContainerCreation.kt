package com.caltania.cmod.runtime.container

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.caltania.cmod.runtime.content.ContentProfile
import com.caltania.cmod.runtime.content.ContentsManager
import com.caltania.cmod.runtime.wine.WineRuntime
import com.caltania.cmod.shared.util.Callback
import java.io.File
import kotlin.concurrent.thread

/** Makes containers that run an installed Wine or Proton content package. */
object ContainerCreation {
    /**
     * Creates a container for the installed [profile] on a background thread: named after the
     * profile, set to run it, its prefix booted. [callback] gets the container on the main thread,
     * or null when the profile is not installed or creation failed.
     */
    fun createContainerForProfileAsync(
        context: Context,
        manager: ContainerManager,
        contentsManager: ContentsManager,
        profile: ContentProfile,
        callback: Callback<Container>,
    ) {
        val mainHandler = Handler(Looper.getMainLooper())
        thread(name = "ContainerCreation") {
            val container = try {
                createContainerForProfile(manager, contentsManager, profile)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            mainHandler.post { callback.call(container) }
        }
    }

    private fun createContainerForProfile(manager: ContainerManager, contentsManager: ContentsManager, profile: ContentProfile): Container? {
        if (!contentsManager.getInstallDir(profile).isDirectory) return null
        val container = manager.createContainer("${profile.type.typeName} ${profile.verName}")
        container.wineVersion = ContentsManager.entryName(profile)
        WineRuntime.bootPrefix(File(container.rootDir, ".wine"))
        container.saveData()
        return container
    }
}
