/*
 * Tests ContainerManager and shortcut files on disk: eight container creations started together
 * must end up with distinct ids 1 to 8 and all persist, and a shortcut must read its name and
 * extras from its .desktop file. Saving extras must keep other edits made to the file and write a
 * single Extra Data section. Upgrading shortcuts must report a change once and then stay still.
 */
package com.caltania.cmod.runtime.container

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.runtime.content.ContentProfile
import com.caltania.cmod.runtime.content.ContentsManager
import com.caltania.cmod.shared.util.Callback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContainerManagerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun containersCreatedTogetherGetIdsAndFoldersOfTheirOwn() {
        val manager = ContainerManager(context)
        val contents = ContentsManager(context)
        val profile = ContentProfile(ContentProfile.ContentType.CONTENT_TYPE_WINE, "9.0", 1)
        // The profile's install folder is created before any container is built for that profile.
        contents.getInstallDir(profile).mkdirs()
        val made = mutableListOf<Container?>()
        // All eight creations are started before any result is read, so they overlap.
        repeat(8) { ContainerCreation.createContainerForProfileAsync(context, manager, contents, profile, Callback { made += it }) }
        val deadline = System.currentTimeMillis() + 10_000
        // The callbacks arrive through the main looper, so it is idled until eight results arrive
        // or ten seconds pass.
        while (made.size < 8 && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()

        // Sorted ids 1..8 show that each container got its own id and none was claimed twice.
        assertEquals((1..8).toList(), made.map { it!!.id }.sorted())
        // A fresh manager rereads disk and finds all eight.
        assertEquals(8, ContainerManager(context).containers.size)
    }

    @Test
    fun shortcutsKeepTheirFileAndWriteOnlyTheirExtras() {
        val manager = ContainerManager(context)
        val container = manager.createContainer("Games")
        val file = File(container.desktopDir, "A_B.desktop")
        file.writeText("[Desktop Entry]\nName=A/B\nExec=wine game.exe\n\n[Extra Data]\ngame_source=STEAM\napp_id=42\n")

        val shortcut = manager.loadShortcuts().single()
        // The name comes from the Name= line ("A/B"), not from the file name "A_B".
        assertEquals("A/B", shortcut.name)
        assertEquals("42", shortcut.getExtra("app_id"))
        // A missing extra gives back the default passed in.
        assertEquals("none", shortcut.getExtra("custom_name", "none"))

        // The launcher's Exec= line is rewritten on disk before the extras are saved, as a Steam
        // launch does; saving the extras keeps it.
        file.writeText(file.readText().replace("Exec=wine game.exe", "Exec=wine loader.exe"))
        shortcut.putExtra("launch_exe_path", "game.exe")
        // saveData writes to the file whose Exec= line was just changed on disk.
        shortcut.saveData()
        val saved = file.readText()
        assertTrue(saved.contains("Exec=wine loader.exe"))
        assertEquals("game.exe", Shortcut(container, file).getExtra("launch_exe_path"))
        // Exactly one Extra Data header shows that saving replaced the section instead of adding
        // another.
        assertEquals(1, Regex("\\[Extra Data]").findAll(saved).count())

        // Upgrading gives the launcher a stable uuid once and reports the change.
        var upgrades = 0
        manager.upgradeShortcuts { upgrades++ }
        manager.upgradeShortcuts { upgrades++ }
        // The second upgrade finds the uuid already set and reports nothing.
        assertEquals(1, upgrades)
        assertTrue(manager.loadShortcuts().single().getExtra("uuid").isNotEmpty())
    }
}
