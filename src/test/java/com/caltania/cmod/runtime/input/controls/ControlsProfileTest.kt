package com.caltania.cmod.runtime.input.controls

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ControlsProfileTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun savesLoadsExportsAndImportsProfiles() {
        val profile = ControlsProfile(ControlsProfile.profilesDir(context), 1, "Racing: wheel")
        profile.elements = JSONArray().put(JSONObject().put("type", "BUTTON").put("x", 0.25))
        profile.save()

        val loaded = ControlsProfile.load(profile.file)
        assertEquals("Racing: wheel", loaded.name)
        assertEquals(0.25, loaded.elements.getJSONObject(0).getDouble("x"), 0.0)

        val exported = profile.export(File(context.cacheDir, "exports"))
        assertEquals("Racing_ wheel.icp", exported.name)
        val imported = exported.inputStream().use { ControlsProfile.import(context, it) }
        assertEquals(2, imported.id)
        assertEquals(listOf(1, 2), ControlsProfile.loadProfiles(context).map { it.id })
        assertEquals("BUTTON", ControlsProfile.load(imported.file).elements.getJSONObject(0).getString("type"))
    }
}
