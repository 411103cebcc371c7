/*
 * Builds tar packages in the cache folder, XZ-compressed unless told otherwise, and runs them
 * through ContentsManager's two-step install. extraContentFile extracts the package and reports
 * the profile, and finishInstallContent then installs it; the Install callback chains the two
 * steps and keeps what each one reported. The tests check that a duplicate version is refused,
 * that each kind of bad package gives its own InstallFailedReason and leaves no profile, and that
 * a container can be created for an installed Wine profile.
 */
package com.caltania.cmod.runtime.content

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.caltania.cmod.runtime.container.Container
import com.caltania.cmod.runtime.container.ContainerCreation
import com.caltania.cmod.runtime.container.ContainerManager
import com.caltania.cmod.runtime.content.ContentsManager.InstallFailedReason
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream
import java.io.File
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
class ContentsManagerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The content type that getProfiles is asked about in these tests.
     */
    private val wine = ContentProfile.ContentType.CONTENT_TYPE_WINE

    /** Writes a tar package of [entries] (path to text), compressed by [wrap]. */
    private fun pack(name: String, entries: Map<String, String>, wrap: (OutputStream) -> OutputStream = { XZOutputStream(it, LZMA2Options()) }): File {
        val file = File(context.cacheDir, name)
        TarArchiveOutputStream(wrap(file.outputStream())).use { tar ->
            for ((path, text) in entries) {
                val bytes = text.toByteArray()
                // The tar header holds the entry's length, so size is set to the byte count before
                // the bytes are written.
                tar.putArchiveEntry(TarArchiveEntry(path).apply { size = bytes.size.toLong() })
                tar.write(bytes)
                tar.closeArchiveEntry()
            }
        }
        return file
    }

    /**
     * JSONArray renders the list as a JSON array, so the default gives "files":["bin/wine"]; type
     * is Wine and verCode is 1.
     */
    private fun profileJson(verName: String, files: List<String> = listOf("bin/wine")) =
        """{"type":"Wine","verName":"$verName","verCode":1,"files":${JSONArray(files)}}"""

    /**
     * A well-formed package: a profile for verName plus the bin/wine file that the profile lists.
     */
    private fun winePackage(verName: String) = pack("wine-$verName.txz", mapOf("profile.json" to profileJson(verName), "bin/wine" to "#!wine"))

    /** Installs as the components screen does: extract, then finish with the same callback. */
    private class Install(private val manager: ContentsManager) : ContentsManager.OnInstallFinishedCallback {
        // Set by the first onSucceed, the extraction step.
        var extracted: ContentProfile? = null
        // Set by the second onSucceed, once finishInstallContent completes.
        var installed: ContentProfile? = null
        // The reason from the last onFailed, if one came.
        var failure: InstallFailedReason? = null

        override fun onFailed(reason: InstallFailedReason, e: Exception?) {
            failure = reason
        }

        override fun onSucceed(profile: ContentProfile) {
            // The first success is the extraction; passing this same callback to
            // finishInstallContent routes its result back here, where extracted is already set.
            if (extracted == null) {
                extracted = profile
                manager.finishInstallContent(profile, this)
            } else {
                installed = profile
            }
        }
    }

    /**
     * The tests read the fields right after this returns, so both steps are expected to have
     * reported by then.
     */
    private fun install(manager: ContentsManager, file: File) = Install(manager).also { manager.extraContentFile(Uri.fromFile(file), it, null) }

    @Test
    fun refusesAPackageAlreadyInstalled() {
        val manager = ContentsManager(context)
        // The first 9.0 install completes both steps.
        assertNotNull(install(manager, winePackage("9.0")).installed)
        val again = install(manager, winePackage("9.0"))
        // The same verName 9.0 again fails with ERROR_EXIST, and only one Wine profile remains.
        assertEquals(InstallFailedReason.ERROR_EXIST, again.failure)
        assertEquals(1, manager.getProfiles(wine).size)
    }

    @Test
    fun tellsWhyABadPackageIsRefused() {
        val manager = ContentsManager(context)
        // Plain text under an archive name, so reading it fails as a bad tar.
        val junk = File(context.cacheDir, "junk.tzst").apply { writeText("not an archive") }
        // a.txz has no profile.json; b.txz names an unknown type; c.txz lists a file path that
        // climbs out with ../..; d.txz's profile lists bin/wine, which the package lacks.
        val cases = mapOf(
            junk to InstallFailedReason.ERROR_BADTAR,
            pack("a.txz", mapOf("bin/wine" to "x")) to InstallFailedReason.ERROR_NOPROFILE,
            pack("b.txz", mapOf("profile.json" to """{"type":"Nothing","verName":"1","verCode":1}""")) to InstallFailedReason.ERROR_BADPROFILE,
            pack("c.txz", mapOf("profile.json" to profileJson("1", listOf("../../evil")))) to InstallFailedReason.ERROR_UNTRUSTPROFILE,
            pack("d.txz", mapOf("profile.json" to profileJson("1"))) to InstallFailedReason.ERROR_MISSINGFILES,
        )
        for ((file, reason) in cases) {
            val result = install(manager, file)
            // The file name is the assertion message, so a failure names its case.
            assertEquals(file.name, reason, result.failure)
        }
        assertTrue(manager.getProfiles(wine).isEmpty())
    }

    @Test
    fun createsAContainerForAnInstalledProfile() {
        val contents = ContentsManager(context)
        val profile = install(contents, winePackage("9.0")).installed!!
        var created: Container? = null
        var called = false
        // The callback sets called, which ends the polling below.
        ContainerCreation.createContainerForProfileAsync(context, ContainerManager(context), contents, profile) {
            created = it
            called = true
        }
        // At most 250 rounds of 20 ms (about five seconds), idling the main looper each round
        // until the callback has run.
        repeat(250) {
            if (!called) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        val container = created!!
        // The container records the profile's entry name as its Wine version.
        assertEquals(ContentsManager.entryName(profile), container.wineVersion)
        assertTrue(File(container.rootDir, ".wine/drive_c/users/xuser").isDirectory)
        // A fresh manager reading from disk sees the same version, so it was saved.
        assertEquals(container.wineVersion, ContainerManager(context).getContainerById(container.id)!!.wineVersion)
    }
}
