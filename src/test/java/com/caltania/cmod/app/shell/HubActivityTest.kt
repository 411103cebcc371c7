package com.caltania.cmod.app.shell

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.app.db.TestDatabase
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.system.ImageFs
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** What the tests that drive the launcher activity share: a new database and Default container, the hub started on a custom game. */
abstract class HubActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected var controller: ActivityController<UnifiedActivity>? = null
    private var snapshotWrites: ObserverHandle? = null

    @Before fun cleanState() {
        // State written outside composition reaches compose through the global snapshot's apply
        // notifications, which an earlier test class may have left to its own main looper: send
        // them on this test's.
        val main = Handler(Looper.getMainLooper())
        snapshotWrites = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
        TestDatabase.reset()
        ContainerManager(context).createContainer("Default")
        // The system image is in place, as the setup wizard's install leaves it: the hub opens no wizard.
        ImageFs.find(context).rootDir.mkdirs()
    }

    @After fun release() {
        closeHub()
        snapshotWrites?.dispose()
    }

    /** Dismisses the dialogs and destroys the hub started last. */
    protected fun closeHub() {
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        controller?.pause()?.stop()?.destroy()
        controller = null
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Adds custom game [name], starts the hub and waits for its card (the library is read off the main thread). */
    protected fun startHub(name: String = "Alpha"): UnifiedActivity {
        Robolectric.buildActivity(UnifiedActivity::class.java).get().addCustomGame(context, name, "/games/$name.exe", "/games")
        controller = Robolectric.buildActivity(UnifiedActivity::class.java).setup()
        idleUntil { compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        return controller!!.get()
    }

    protected fun click(text: String) {
        compose.onAllNodesWithText(text).onLast().performClick()
        // Past the animation the tap starts.
        compose.mainClock.advanceTimeBy(500)
        compose.waitForIdle()
    }

    protected fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            compose.waitForIdle()
            Thread.sleep(20)
        }
        assertTrue(done())
    }
}

/** Serves from [account] a Steam account (gabe, pw) owning app 10, [gameName], through the Steam stand-in's setting. */
internal fun writeSteamAccount(context: Context, account: java.io.File, gameName: String) {
    java.io.File(account, "account.json").writeText(
        org.json.JSONObject().put("accountName", "gabe").put("password", "pw").put("steamId64", 76561197960287930L).toString(),
    )
    java.io.File(account, "licenses.json").writeText("""[{"packageid":100,"access_token":0,"appids":[10],"depotids":[]}]""")
    java.io.File(account, "apps").mkdirs()
    java.io.File(account, "apps/10.json")
        .writeText("""{"appid":10,"name":"$gameName","type":"game","installdir":"$gameName","depots":{}}""")
    context.getSharedPreferences("wn_steam_stand_in", 0).edit().putString("account_dir", account.path).commit()
}

/** Installs a Wine package from a local file and makes [container] run it, so its launches start. */
internal fun installWineFor(context: Context, container: com.caltania.cmod.runtime.container.Container) {
    val out = java.io.ByteArrayOutputStream()
    org.apache.commons.compress.archivers.tar.TarArchiveOutputStream(org.tukaani.xz.XZOutputStream(out, org.tukaani.xz.LZMA2Options())).use { tar ->
        for ((path, text) in mapOf("profile.json" to """{"type":"Wine","verName":"9.0","verCode":1,"files":["bin/x"]}""", "bin/x" to "x")) {
            tar.putArchiveEntry(org.apache.commons.compress.archivers.tar.TarArchiveEntry(path).apply { size = text.length.toLong() })
            tar.write(text.toByteArray())
            tar.closeArchiveEntry()
        }
    }
    val file = java.io.File(context.cacheDir, "wine.txz").apply { writeBytes(out.toByteArray()) }
    val manager = com.caltania.cmod.runtime.content.ContentsManager(context)
    var installed: com.caltania.cmod.runtime.content.ContentProfile? = null
    manager.extraContentFile(android.net.Uri.fromFile(file), object : com.caltania.cmod.runtime.content.ContentsManager.OnInstallFinishedCallback {
        override fun onFailed(reason: com.caltania.cmod.runtime.content.ContentsManager.InstallFailedReason, e: Exception?) = throw AssertionError(reason.name, e)
        override fun onSucceed(profile: com.caltania.cmod.runtime.content.ContentProfile) {
            if (installed == null && !profile.isInstalled) manager.finishInstallContent(profile, this) else installed = profile
        }
    }, null)
    container.setWineVersion(com.caltania.cmod.runtime.content.ContentsManager.entryName(installed!!))
    container.saveData()
}
