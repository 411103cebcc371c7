package com.caltania.cmod.feature.stores

import com.caltania.cmod.feature.stores.epic.db.converters.EpicConverter
import com.caltania.cmod.feature.stores.steam.db.converters.AppConverter
import com.caltania.cmod.feature.stores.steam.db.converters.LicenseConverter
import com.caltania.cmod.feature.stores.steam.data.UFS
import com.caltania.cmod.feature.stores.steam.enums.AppType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConvertersTest {
    @Test
    fun listsAndAppFieldsSurviveTheRoundTrip() {
        val epic = EpicConverter()
        val strings = listOf("a, b", "say \"hi\"", "")
        assertEquals(strings, epic.toList(epic.fromList(strings)))
        assertEquals(emptyList<String>(), epic.toList(epic.fromList(emptyList())))

        val license = LicenseConverter()
        assertEquals(emptyList<Int>(), license.toIntList(license.fromIntList(emptyList())))
        assertEquals(listOf(1, -2, 300), license.toIntList(license.fromIntList(listOf(1, -2, 300))))

        val app = AppConverter()
        val ufs = UFS(quota = 5_000_000_000L, maxNumFiles = 3, saveFilePatterns = listOf("{64BitSteamID}/*.sav"))
        assertEquals(ufs, app.toUFS(app.fromUFS(ufs)))
        assertEquals(AppType.dlc, app.toAppType(app.fromAppType(AppType.dlc)))
        assertEquals(AppType.invalid, app.toAppType(123456))
    }
}
