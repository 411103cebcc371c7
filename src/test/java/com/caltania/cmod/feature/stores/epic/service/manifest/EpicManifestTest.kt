package com.caltania.cmod.feature.stores.epic.service.manifest

import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class EpicManifestTest {
    @Test
    fun metaIsReadPastTheFileDataFlagAndTheAppId() {
        // A meta section as the store lays it out: size, data version, feature level, file-data flag,
        // app id, the four strings, then the prerequisites (none) and the build id.
        val buffer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(0)
        buffer.put(1)
        buffer.putInt(18)
        buffer.put(0)
        buffer.putInt(0)
        for (value in listOf("Game", "1.0.2", "Bin/Game.exe", "-fullscreen")) writeFString(buffer, value)
        buffer.putInt(0)
        repeat(3) { writeFString(buffer, "") }
        writeFString(buffer, "build-1")
        buffer.putInt(0, buffer.position())
        buffer.flip()

        val meta = ManifestMeta.read(buffer)
        assertEquals(
            listOf("Game", "1.0.2", "Bin/Game.exe", "-fullscreen"),
            listOf(meta.appName, meta.buildVersion, meta.launchExe, meta.launchCommand),
        )
        assertEquals(18, meta.featureLevel)
    }
}
