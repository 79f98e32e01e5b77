/*
 * Robolectric tests that drive FileListActivity through its views: listing and ordering of private
 * and MediaStore files, opening an mp4 through the FileProvider, encrypting and decrypting through
 * the option dialogs, exporting to MediaStore or a picked document, and deleting after
 * confirmation. Files are made with AppStorage and FileCrypto from one 5000-byte payload and one
 * password, so every export or decryption can be compared with the original bytes. Rows are read
 * by position, so each test relies on the newest-first order that the modification times given to
 * the helpers produce.
 */
package com.obnelor.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.obnelor.app.databinding.ItemFileEntryBinding
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FileListActivityTest {
    private val app = InstrumentationRegistry.getInstrumentation().targetContext as Application
    private val video = ByteArray(5000) { (it * 7).toByte() }
    private val password = "correct horse"

    /**
     * Writes the payload into a new plain recording and backdates it so row order is predictable;
     * the default 1_000_000 ms sorts below the encrypted default of 2_000_000.
     */
    private fun plainFile(name: String, modifiedAt: Long = 1_000_000L) =
        AppStorage.createPlainRecordingFile(app, name).apply {
            writeBytes(video)
            setLastModified(modifiedAt)
        }

    /**
     * Holds the payload in FileCrypto's format under the shared password.
     */
    private fun encryptedFile(name: String, modifiedAt: Long = 2_000_000L) =
        AppStorage.createEncryptedFile(app, name).apply {
            outputStream().use { FileCrypto.encrypt(video.inputStream(), it, password.toCharArray()) }
            setLastModified(modifiedAt)
        }

    /**
     * Reverses encryptedFile, so an output file can be compared byte for byte with video.
     */
    private fun decrypt(bytes: ByteArray) = ByteArrayOutputStream().also {
        FileCrypto.decrypt(bytes.inputStream(), it, password.toCharArray())
    }.toByteArray()

    @Before
    fun forgetFileProviderRoots() = resetFileProviderCache()

    /**
     * setup runs the activity through create, start and resume; rows are read only after idle.
     */
    private fun launch(): FileListActivity {
        val activity = Robolectric.buildActivity(FileListActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Rows come from the RecyclerView's laid-out children, so an index matches the list position
     * only while those rows are on screen.
     */
    private fun row(activity: Activity, index: Int): ItemFileEntryBinding {
        val recycler = activity.findViewById<RecyclerView>(R.id.filesRecyclerView)
        return ItemFileEntryBinding.bind(recycler.getChildAt(index))
    }

    /**
     * On an .aes row the encrypt button opens the decrypt dialog; the typed password goes into its
     * field before the caller taps a button.
     */
    private fun decryptDialog(activity: Activity, typed: String): AlertDialog {
        tap(row(activity, 0).encryptButton)
        return latestDialog().apply { findViewById<EditText>(R.id.decryptPasswordEditText)!!.setText(typed) }
    }

    /**
     * The tall screen gives all three rows room, so row() can reach each of them.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    fun listsPrivateAndPublicFilesNewestFirst() {
        val controller = Robolectric.buildActivity(FileListActivity::class.java).setup()
        val activity = controller.get()
        // With no files yet, the empty text shows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyText).visibility)

        val media = Robolectric.setupContentProvider(TestMediaProvider::class.java, "media")
        plainFile("clip.mp4", 1_000_000L)
        encryptedFile("secret.aes", 2_000_000L)
        app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, android.content.ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "public.mp4")
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/RMOVIE")
            // DATE_MODIFIED is in seconds: 3_000 s is 3_000_000 ms, newer than both app files, so
            // the public video becomes row 0.
            put(MediaStore.MediaColumns.DATE_MODIFIED, 3_000L)
        })
        // 3072 bytes shows as size 3 below and the 5000-byte recording as 4, i.e. whole units of
        // 1024, rounded down.
        media.rows.single().file.writeBytes(ByteArray(3072))
        // The new files appear only after a pause and resume, so the list is rebuilt on resume.
        controller.pause().resume()
        idle()

        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyText).visibility)
        assertEquals("public.mp4", row(activity, 0).fileNameText.text.toString())
        assertEquals(app.getString(R.string.file_info_format, DateFormat.getDateTimeInstance().format(Date(3_000_000L)), 3L),
            row(activity, 0).fileInfoText.text.toString())
        // Encrypted files carry an [AES] suffix after their name.
        assertEquals("secret.aes [AES]", row(activity, 1).fileNameText.text.toString())
        assertEquals("clip.mp4", row(activity, 2).fileNameText.text.toString())
        assertEquals(app.getString(R.string.file_info_format, DateFormat.getDateTimeInstance().format(Date(1_000_000L)), 4L),
            row(activity, 2).fileInfoText.text.toString())
    }

    @Test
    fun opensMp4ThroughFileProviderAndRefusesOthers() {
        plainFile("clip.mp4", 1_000L)
        encryptedFile("secret.aes", 2_000L)
        val activity = launch()

        // Row 1 is clip.mp4 because secret.aes is newer; opening it sends ACTION_VIEW with a
        // FileProvider content URI, the video/mp4 type and a read grant, and that URI serves the
        // exact payload.
        tap(row(activity, 1).openButton)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("com.obnelor.app.fileprovider", view.data!!.authority)
        assertEquals("video/mp4", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(video, app.contentResolver.openInputStream(view.data!!)!!.readBytes())

        // The .aes row's open button is disabled, yet a tap still only explains that preview is
        // limited to mp4.
        assertFalse(row(activity, 0).openButton.isEnabled)
        tap(row(activity, 0).openButton)
        assertEquals(app.getString(R.string.preview_only_mp4), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun encryptsThroughRecordingOptionsDialog() {
        val original = plainFile("clip.mp4")
        val activity = launch()

        tap(row(activity, 0).encryptButton)
        var dialog = latestDialog()
        // The name field starts as the recording's name without its extension.
        assertEquals("clip", dialog.findViewById<EditText>(R.id.fileNameEditText)!!.text.toString())
        val passwordField = dialog.findViewById<EditText>(R.id.passwordEditText)!!
        // An empty password sets an error on the field and keeps the dialog open.
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals(app.getString(R.string.password_required), passwordField.error)
        assertTrue(dialog.isShowing)

        tap(dialog.findViewById<View>(R.id.generatePasswordButton)!!)
        // The generated password is 22 characters long; the toggle then shows it as plain text.
        assertEquals(22, passwordField.text.length)
        tap(dialog.findViewById<View>(R.id.togglePasswordButton)!!)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, passwordField.inputType)

        // Kept when not asked to delete it.
        passwordField.setText(password)
        dialog.findViewById<android.widget.CheckBox>(R.id.deleteOriginalCheckBox)!!.isChecked = false
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        waitForToast(R.string.encrypted_without_deleting_original)
        assertTrue(original.exists())
        // Encrypted output lands in the encrypted folder beside the recording's folder, with .mp4
        // swapped for .aes.
        val encrypted = File(original.parentFile!!.parentFile, "encrypted/clip.aes")
        assertArrayEquals(video, decrypt(encrypted.readBytes()))

        // Deleted when asked; the name already taken gets a number.
        tap(row(activity, 1).encryptButton)
        // Row 1 is the recording now that clip.aes is newer; the checkbox is left untouched here,
        // and its default asks for deletion.
        dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.passwordEditText)!!.setText(password)
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        waitForToast(R.string.encrypted_and_deleted)
        assertFalse(original.exists())
        assertArrayEquals(video, decrypt(File(encrypted.parentFile, "clip (1).aes").readBytes()))
    }

    @Test
    fun decryptsToPreviewAndExports() {
        val media = Robolectric.setupContentProvider(TestMediaProvider::class.java, "media")
        encryptedFile("secret.aes")
        val activity = launch()

        // Preview: a temp mp4 handed to a player.
        var dialog = decryptDialog(activity, "")
        // The neutral button previews; with an empty password it sets an error instead.
        tap(dialog.getButton(AlertDialog.BUTTON_NEUTRAL))
        assertEquals(app.getString(R.string.decrypt_password_required), dialog.findViewById<EditText>(R.id.decryptPasswordEditText)!!.error)
        dialog.findViewById<EditText>(R.id.decryptPasswordEditText)!!.setText(password)
        tap(dialog.getButton(AlertDialog.BUTTON_NEUTRAL))
        waitForToast(R.string.decryption_preview_ready)
        // The preview is handed on as ACTION_VIEW, and its URI reads back the plaintext.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertArrayEquals(video, app.contentResolver.openInputStream(view.data!!)!!.readBytes())

        // Quick export: Movies/RMOVIE in MediaStore.
        dialog = decryptDialog(activity, password)
        dialog.findViewById<EditText>(R.id.decryptFileNameEditText)!!.setText("movie")
        // Export opens a second dialog whose positive button is the quick MediaStore export and
        // whose neutral button is the document picker.
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        tap(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        waitForToast(R.string.decrypted_export_quick_success)
        val stored = media.rows.single()
        // The typed name movie gets .mp4 added, and the stored relative path ends with a slash.
        assertEquals("movie.mp4", stored.values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Movies/RMOVIE/", stored.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertArrayEquals(video, stored.file.readBytes())

        // Export to a picked place.
        tap(decryptDialog(activity, password).getButton(AlertDialog.BUTTON_POSITIVE))
        tap(latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL))
        val picked = File(app.filesDir, "picked.mp4")
        pickDocument(activity) { Uri.fromFile(picked) }
        waitForToast(R.string.decryption_exported)
        assertArrayEquals(video, picked.readBytes())
    }

    @Test
    fun wrongPasswordLeavesNoDecryptedOutput() {
        val media = Robolectric.setupContentProvider(TestMediaProvider::class.java, "media")
        encryptedFile("secret.aes")
        val activity = launch()

        tap(decryptDialog(activity, "wrong").getButton(AlertDialog.BUTTON_NEUTRAL))
        waitForToast(R.string.decryption_failed_safe)
        // A failed preview leaves the cache's encrypt_tmp folder empty, so no partial plaintext
        // stays behind.
        assertEquals(emptyList<String>(), File(app.cacheDir, "encrypt_tmp").list().orEmpty().toList())

        // The same toast text is awaited again, so the first one is cleared.
        ShadowToast.reset()
        tap(decryptDialog(activity, "wrong").getButton(AlertDialog.BUTTON_POSITIVE))
        tap(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        waitForToast(R.string.decryption_failed_safe)
        // A failed export adds no MediaStore row.
        assertTrue(media.rows.isEmpty())
    }

    @Test
    fun quickExportCopiesToDownloads() {
        val media = Robolectric.setupContentProvider(TestMediaProvider::class.java, "media")
        val original = plainFile("clip.mp4")
        val activity = launch()

        tap(row(activity, 0).exportButton)
        tap(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        waitForToast(R.string.file_exported)
        // A large file must not hold up the screen, so the copy runs off the main thread.
        assertNotSame(Looper.getMainLooper().thread, media.openedOn)
        val stored = media.rows.single()
        // Plain files export to Downloads under Download/RMOVIE_EXPORT/, keeping their name and
        // bytes.
        assertTrue(stored.uri.toString().startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()))
        assertEquals("Download/RMOVIE_EXPORT/", stored.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("clip.mp4", stored.values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertArrayEquals(original.readBytes(), stored.file.readBytes())
    }

    @Test
    fun failedQuickExportFallsBackToPicker() {
        val media = Robolectric.setupContentProvider(TestMediaProvider::class.java, "media")
        // With inserts refused, the quick export falls back to the document picker; the picked row
        // then receives the bytes, still copied off the main thread.
        media.refuseInserts = true
        plainFile("clip.mp4")
        val activity = launch()

        tap(row(activity, 0).exportButton)
        tap(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        pickDocument(activity) { pickedRow(media) }
        waitForToast(R.string.file_exported)
        assertNotSame(Looper.getMainLooper().thread, media.openedOn)
        assertArrayEquals(video, media.rows.single().file.readBytes())
    }

    @Test
    fun deletesAfterConfirmation() {
        val original = plainFile("clip.mp4")
        val activity = launch()

        // Tapping delete only asks; the file stays until the dialog is confirmed, after which the
        // list shows its empty text again.
        tap(row(activity, 0).deleteButton)
        assertTrue(original.exists())
        tap(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertFalse(original.exists())
        assertEquals(app.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyText).visibility)
    }
}
