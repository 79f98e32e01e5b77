/*
 * Robolectric tests for AppStorage. One checks how encrypted file names are trimmed, defaulted and
 * numbered when already taken, and which files listPrivateFiles then reports; the other checks
 * that cleanupTempFiles deletes temp files but leaves folders in the same place.
 */
package com.obnelor.app

import android.app.Application
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStorageTest {
    private val app = InstrumentationRegistry.getInstrumentation().targetContext as Application

    @Test
    fun encryptedNamesAreMadeUnique() {
        // A name counts as taken only once the file exists, so each result is created before the
        // next call.
        val first = AppStorage.createEncryptedFile(app, " clip.mp4 ").apply { createNewFile() }
        assertEquals("clip.mp4", first.name)
        val second = AppStorage.createEncryptedFile(app, "clip.mp4").apply { createNewFile() }
        assertEquals("clip (1).mp4", second.name)
        assertEquals("clip (2).mp4", AppStorage.createEncryptedFile(app, "clip.mp4").name)

        // .mp4 has nothing before the dot, so the number goes at the very end: .mp4 (1).
        AppStorage.createEncryptedFile(app, ".mp4").createNewFile()
        assertEquals(".mp4 (1)", AppStorage.createEncryptedFile(app, ".mp4").name)
        assertEquals("file", AppStorage.createEncryptedFile(app, "  ").name)
        // Only the three created files are listed; names returned but never created, such as clip
        // (2).mp4, do not appear.
        assertEquals(listOf(".mp4", "clip (1).mp4", "clip.mp4"), AppStorage.listPrivateFiles(app).map { it.name }.sorted())
    }

    @Test
    fun cleanupRemovesTempFilesOnly() {
        val temp = AppStorage.createTempFile(app, ".mp4")
        assertTrue(temp.exists())
        // A folder in the temp location must survive cleanup.
        val subfolder = File(temp.parentFile, "keep").apply { mkdirs() }

        AppStorage.cleanupTempFiles(app)
        assertFalse(temp.exists())
        assertTrue(subfolder.isDirectory)
    }
}
