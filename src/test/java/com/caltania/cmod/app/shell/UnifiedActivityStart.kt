package com.caltania.cmod.app.shell

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.runtime.container.ContainerManager
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start command: starts the launcher on its hub and saves its first screen to target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class UnifiedActivityStart {
    @Test
    fun startsOnTheHubAndSavesItsFirstScreen() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Snapshot apply notifications go to this test's main looper (an earlier test class may hold them).
        val main = android.os.Handler(Looper.getMainLooper())
        val snapshotWrites = androidx.compose.runtime.snapshots.Snapshot.registerGlobalWriteObserver {
            main.post { androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications() }
        }
        com.caltania.cmod.app.db.TestDatabase.reset()
        ContainerManager(context).createContainer("Default")
        // A custom game added from one start shows in the library of the next.
        Robolectric.buildActivity(UnifiedActivity::class.java).setup().get()
            .addCustomGame(context, "Sample Game", "/sdcard/Games/Sample/sample.exe", "/sdcard/Games/Sample")
        val controller = Robolectric.buildActivity(UnifiedActivity::class.java).setup()
        val activity = controller.get()
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(out.length() > 0)
        assertTrue(activity.selectedSteamAppName == "Sample Game")
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        snapshotWrites.dispose()
    }
}
