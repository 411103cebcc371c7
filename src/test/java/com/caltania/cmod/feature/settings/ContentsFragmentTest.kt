package com.caltania.cmod.feature.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import com.caltania.cmod.runtime.content.ContentProfile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContentsFragmentTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val controller by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup() }
    private val activity get() = controller.get()

    @After
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        controller.destroy()
    }

    private fun shown(text: String): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        return compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun installsAPackageFromAFileAndRemovesIt() {
        val fragment = ContentsFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val tar = File(activity.cacheDir, "wine.tar")
        TarArchiveOutputStream(tar.outputStream()).use { out ->
            val profile = JSONObject().put("type", "Wine").put("verName", "9.0").put("verCode", 1)
                .put("files", JSONArray().put("bin/wine")).toString().toByteArray()
            for ((name, bytes) in listOf("profile.json" to profile, "bin/wine" to "wine".toByteArray())) {
                out.putArchiveEntry(TarArchiveEntry(name).apply { size = bytes.size.toLong() })
                out.write(bytes)
                out.closeArchiveEntry()
            }
        }
        compose.onNodeWithText("Install from file").performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(tar)))
        compose.waitUntil(5_000) { shown("9.0") }
        val dir = fragment.manager.getInstallDir(fragment.profilesByKey.values.single())
        assertTrue(File(dir, "bin/wine").isFile)
        assertTrue(fragment.manager.getProfiles(ContentProfile.ContentType.CONTENT_TYPE_WINE).single().isInstalled)

        compose.onNodeWithText("Remove").performClick()
        compose.waitUntil(5_000) { !shown("9.0") }
        assertFalse(dir.exists())
    }
}
