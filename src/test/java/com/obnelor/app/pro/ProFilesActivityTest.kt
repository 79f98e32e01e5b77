/*
 * Robolectric tests of the encrypted recordings screen build real containers with ProCrypto in the
 * folder the screen lists, then check list order, opening with a password into
 * ProPlaybackActivity, the error path, export through MediaStore or the document picker, and
 * deletion. The container helper appends segments in reverse index order, open types a password
 * into the first row's dialog, and launch idles so rows exist before row binds them. Opening and
 * exporting report back off the main thread, so those tests poll with waitFor or waitForToast
 * instead of a single idle.
 */
package com.obnelor.app.pro

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.obnelor.app.R
import com.obnelor.app.TestMediaProvider
import com.obnelor.app.idle
import com.obnelor.app.latestDialog
import com.obnelor.app.pickDocument
import com.obnelor.app.pickedRow
import com.obnelor.app.tap
import com.obnelor.app.databinding.ItemProFileEntryBinding
import com.obnelor.app.waitFor
import com.obnelor.app.waitForToast
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ProFilesActivityTest {
    private val app = InstrumentationRegistry.getInstrumentation().targetContext as Application
    private val password = "pro secret"
    private val first = ByteArray(3000) { 1 }
    private val second = ByteArray(2000) { 2 }
    private val proDir = File(app.getExternalFilesDir("Movies"), "RMOVIE_APP/pro")
    private val workDir = File(app.cacheDir, "pro_work")

    // Segments are appended out of index order, so the open must sort them.
    private fun container(name: String, finish: Boolean = true, segments: List<ByteArray> = listOf(second, first)): File {
        proDir.mkdirs()
        // The writer fills name.part; finish yields the final file, while an unfinished container
        // is made by renaming the partial file to the listed name.
        val output = ProEncryptedOutput(File(proDir, "$name.part"), File(proDir, name))
        val writer = ProCrypto.createWriter(output, password.toCharArray(), ProSettings(10, true))
        segments.forEachIndexed { position, bytes ->
            val source = File(app.cacheDir, "source").apply { writeBytes(bytes) }
            // With the default list, position 0 holds second and gets index 1 with start 10000,
            // and position 1 holds first with index 0 and start 0.
            val index = segments.size - 1 - position
            writer.appendSegment(source, ProCrypto.SegmentAppendMetadata(index, index * 10_000L, 10_000), true)
        }
        if (finish) return writer.finish()
        return File(proDir, name).also { output.partialFile.renameTo(it) }
    }

    /**
     * Binds the laid-out child at that index, so it only works once idle has let the list lay out.
     */
    private fun row(activity: Activity, index: Int) =
        ItemProFileEntryBinding.bind(activity.findViewById<RecyclerView>(R.id.proFilesRecyclerView).getChildAt(index))

    private fun launch() = Robolectric.buildActivity(ProFilesActivity::class.java).setup().get().also { idle() }

    private fun open(activity: Activity, typed: String): AlertDialog {
        tap(row(activity, 0).proOpenButton)
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.proOpenPasswordEditText)!!.setText(typed)
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        return dialog
    }

    @Test
    fun listsFinishedContainersNewestFirst() {
        // The controller is kept so pause and resume make the screen read the folder again after
        // files are added.
        val controller = Robolectric.buildActivity(ProFilesActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.proFilesEmptyText).visibility)
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)

        // Times of 1,000,000 and 2,000,000 ms put new.rec first, and the .part file must not be
        // listed, so two rows remain.
        container("old.rec").setLastModified(1_000_000L)
        container("new.rec").setLastModified(2_000_000L)
        File(proDir, "unfinished.rec.part").writeBytes(first)
        controller.pause().resume()
        idle()

        assertEquals(View.GONE, activity.findViewById<View>(R.id.proFilesEmptyText).visibility)
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.proFilesRecyclerView).adapter!!.itemCount)
        assertEquals("new.rec", row(activity, 0).proFileNameText.text.toString())
        val old = File(proDir, "old.rec")
        // The info line holds the formatted modification time and the size in whole KiB by integer
        // division, so 5,500 bytes show as 5.
        assertEquals(app.getString(R.string.file_info_format, DateFormat.getDateTimeInstance().format(Date(1_000_000L)), old.length() / 1024),
            row(activity, 1).proFileInfoText.text.toString())
    }

    @Test
    fun opensIntoOrderedSegmentsAndPlaysThem() {
        container("clip.rec")
        val controller = Robolectric.buildActivity(ProFilesActivity::class.java).setup()
        val activity = controller.get()
        idle()

        // An empty password sets an error on the field and keeps the dialog open without starting
        // decryption.
        val dialog = open(activity, "")
        assertEquals(app.getString(R.string.decrypt_password_required), dialog.findViewById<EditText>(R.id.proOpenPasswordEditText)!!.error)
        assertTrue(dialog.isShowing)
        dialog.findViewById<EditText>(R.id.proOpenPasswordEditText)!!.setText(password)
        // No idle here, since decryption runs in the background; waitFor runs the looper until the
        // player intent is started.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ProPlaybackActivity::class.java.name, started.component!!.className)
        assertEquals("clip.rec", started.getStringExtra("display_name"))
        val previewDir = File(started.getStringExtra("preview_dir")!!)
        // Preview files are named by segment index, so segment_00000 holds first even though it
        // was appended last.
        assertEquals(listOf("segment_00000.mp4", "segment_00001.mp4"), previewDir.list()!!.sorted())
        assertArrayEquals(first, File(previewDir, "segment_00000.mp4").readBytes())
        assertArrayEquals(second, File(previewDir, "segment_00001.mp4").readBytes())

        val player = Robolectric.buildActivity(ProPlaybackActivity::class.java, started).setup().get()
        assertEquals("clip.rec", player.title)
        assertTrue(player.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val video = shadowOf(player.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as VideoView)
        assertEquals(File(previewDir, "segment_00000.mp4").path, video.videoPath)
        // Firing the completion listener must move the view on to the next segment's file.
        video.onCompletionListener.onCompletion(null)
        assertEquals(File(previewDir, "segment_00001.mp4").path, video.videoPath)

        // Back on the list, the decrypted segments are removed.
        controller.pause().resume()
        assertFalse(previewDir.exists())
    }

    @Test
    fun badPasswordOrContainerGivesSafeErrorAndNoFolder() {
        // A wrong password on a finished container, the right one on an unfinished container and a
        // finished container with no segments must each give the same toast.
        for (file in listOf(container("clip.rec"), container("cut.rec", finish = false), container("none.rec", segments = emptyList()))) {
            val activity = launch()
            // Clearing toasts keeps the wait from matching the previous round's toast.
            ShadowToast.reset()
            open(activity, if (file.name == "clip.rec") "wrong" else password)
            waitForToast(R.string.decryption_failed_safe)
            assertEquals(emptyList<String>(), workDir.list().orEmpty().toList())
            // Deleting the file keeps it out of the next round's list.
            file.delete()
        }
    }

    @Test
    fun exportsQuicklyOrThroughPicker() {
        val file = container("clip.rec")
        val activity = launch()

        // A failed quick export falls back to the picker.
        val media = Robolectric.setupContentProvider(TestMediaProvider::class.java, "media")
        media.refuseInserts = true
        tap(row(activity, 0).proExportButton)
        tap(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        // pickedRow lets inserts through again and makes the Downloads row the picker hands back.
        pickDocument(activity) { pickedRow(media) }
        waitForToast(R.string.file_exported)
        // Neither copy may hold up the screen, so both run off the main thread.
        assertNotSame(Looper.getMainLooper().thread, media.openedOn)
        // The refused insert stored nothing, so the picked row is the only one and must hold the
        // container's bytes.
        assertArrayEquals(file.readBytes(), media.rows.single().file.readBytes())

        ShadowToast.reset()
        // Clearing openedOn makes the next check see only the second export's open.
        media.openedOn = null
        tap(row(activity, 0).proExportButton)
        tap(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        waitForToast(R.string.file_exported)
        assertNotSame(Looper.getMainLooper().thread, media.openedOn)
        // Inserts are allowed now, so the quick export writes a Downloads row, kept by the
        // provider with a trailing slash.
        val stored = media.rows.last()
        assertTrue(stored.uri.toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()))
        assertEquals("Download/RMOVIE_EXPORT/", stored.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertArrayEquals(file.readBytes(), stored.file.readBytes())
    }

    @Test
    fun deletesAfterConfirmation() {
        val file = container("clip.rec")
        val activity = launch()

        tap(row(activity, 0).proDeleteButton)
        // The first tap only asks for confirmation; the file goes with the positive button, and
        // the list falls back to the empty text.
        assertTrue(file.exists())
        tap(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertFalse(file.exists())
        assertEquals(app.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.proFilesEmptyText).visibility)
    }
}
