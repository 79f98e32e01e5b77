/*
 * Lists video and encrypted files from the app's private storage and from a public media folder,
 * and lets the user preview, encrypt, decrypt, export or delete each one. Rows in FileEntryAdapter
 * call back into the activity, which opens option dialogs. The activity then hands copying,
 * FileCrypto encryption and decryption to a single worker thread and posts each outcome back to
 * the UI thread as a toast. Export either writes straight to a public folder through MediaStore or
 * a File, or goes through a system document picker; the chosen entry or decryption request waits
 * in a pending field until the picker's result arrives in one of two launchers. Passwords travel
 * as CharArray copies: each step that hands one on passes a copy and zeroes its own, and the
 * worker zeroes the last copy when the job ends.
 */
package com.obnelor.app

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.UserManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obnelor.app.databinding.ActivityFileListBinding
import com.obnelor.app.databinding.DialogDecryptOptionsBinding
import com.obnelor.app.databinding.DialogRecordingOptionsBinding
import com.obnelor.app.databinding.ItemFileEntryBinding
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Holds the view binding, the adapter and the worker executor, all set in onCreate, plus two
 * pending fields that carry state from a picker launch to its result callback.
 */
class FileListActivity : AppCompatActivity() {
    private lateinit var binding: ActivityFileListBinding
    private lateinit var adapter: FileEntryAdapter
    private lateinit var workExecutor: ExecutorService

    /**
     * Set by launchExportPicker just before the picker opens and read once by
     * exportDocumentLauncher; it is cleared on every result, including a cancelled one.
     */
    private var pendingExportEntry: FileEntry? = null
    /**
     * Carries the entry, name and a password copy from the decrypt chooser to
     * decryptExportDocumentLauncher; whichever path consumes it zeroes the password.
     */
    private var pendingDecryptExportRequest: DecryptExportRequest? = null

    /**
     * Launchers are created as property initializers so they are registered before the activity
     * starts, which the Activity Result API requires. The picker returns the URI of the document
     * the user created, or null when cancelled.
     */
    private val exportDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { targetUri ->
        val sourceEntry = pendingExportEntry ?: return@registerForActivityResult
        // Cleared before the null check so a cancelled picker does not leave an old entry behind
        // for the next result.
        pendingExportEntry = null
        if (targetUri == null) {
            return@registerForActivityResult
        }

        // The copy runs on the worker, so a large file does not hold up the screen.
        workExecutor.execute {
            val result = runCatching {
                exportFileToPickedUri(sourceEntry, targetUri)
            }
            // showToast touches the UI, so the captured success or exception is handled back on
            // the main thread.
            runOnUiThread {
                result.onSuccess {
                    showToast(getString(R.string.file_exported))
                }.onFailure {
                    showToast(getString(R.string.file_export_failed))
                }
            }
        }
    }

    /**
     * Asks the user where to save the decrypted MP4; the suggested name comes from
     * buildDecryptedFileName.
     */
    private val decryptExportDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("video/mp4")
    ) { targetUri ->
        val request = pendingDecryptExportRequest ?: return@registerForActivityResult
        pendingDecryptExportRequest = null

        if (targetUri == null) {
            // A cancelled picker still owns the password copy in the request, and no worker job
            // will run to wipe it, so it is zeroed here.
            request.passwordChars.fill('\u0000')
            return@registerForActivityResult
        }

        // From here the worker job owns the request and zeroes its password after decryption,
        // whether it succeeds or fails.
        decryptAndExportToPickedUri(request, targetUri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityFileListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        AppStorage.cleanupTempFiles(this)
        // A single thread means encrypt, decrypt, preview and export jobs run one at a time, in the
        // order they were submitted.
        workExecutor = Executors.newSingleThreadExecutor()

        // Each row action is a method reference on this activity, so dialogs and jobs started from
        // a row use the activity's context and executor.
        adapter = FileEntryAdapter(
            onOpen = ::openFile,
            onEncrypt = ::showEncryptDialog,
            onDecrypt = ::showDecryptDialog,
            onExport = ::exportFile,
            onDelete = ::confirmDelete
        )

        binding.filesRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.filesRecyclerView.adapter = adapter
    }

    override fun onDestroy() {
        // shutdown accepts no new jobs but lets the queued and running ones finish.
        workExecutor.shutdown()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        AppStorage.cleanupTempFiles(this)
        // Runs on every return to the screen, so the list reflects files changed by encryption,
        // export or other apps in the meantime.
        loadFiles()
    }

    /**
     * Merges private files with public ones and sorts the whole list by modifiedAt, newest first.
     * Both sources give milliseconds, so their entries interleave correctly. Every caller shown
     * runs it on the UI thread.
     */
    private fun loadFiles() {
        val items = mutableListOf<FileEntry>()
        items.addAll(loadPrivateFiles())
        // From Android 10 (API 29) public files are read through MediaStore; older versions read
        // the Movies/RMOVIE directory directly.
        val publicItems = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            loadFilesFromMediaStore()
        } else {
            loadFilesFromDirectory()
        }
        items.addAll(publicItems)

        adapter.submit(items.sortedByDescending { it.modifiedAt })
        // Checks the merged list, so the empty message shows only when both sources are empty.
        binding.emptyText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Private files become file-backed entries. Only an .mp4 extension, in any case, yields
     * video/mp4, so every other file is typed octet-stream and is shown as encrypted. Example:
     * "clip.MP4" gives video/mp4, while "clip.aes" gives application/octet-stream.
     */
    private fun loadPrivateFiles(): List<FileEntry> {
        return AppStorage.listPrivateFiles(this)
            .sortedByDescending { it.lastModified() }
            .map { file ->
                FileEntry(
                    name = file.name,
                    mimeType = if (file.extension.equals("mp4", true)) "video/mp4" else "application/octet-stream",
                    sizeBytes = file.length(),
                    modifiedAt = file.lastModified(),
                    uri = null,
                    file = file
                )
            }
    }

    /**
     * Gathers entries from two MediaStore collections, Video under Movies and Downloads under
     * Download, each limited to its RMOVIE folder, then sorts the combined list newest first.
     */
    private fun loadFilesFromMediaStore(): List<FileEntry> {
        val items = mutableListOf<FileEntry>()
        items += queryMediaStoreCollection(
            collectionUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            relativePath = "${Environment.DIRECTORY_MOVIES}/RMOVIE/"
        )
        items += queryMediaStoreCollection(
            collectionUri = downloadsCollectionUri(),
            relativePath = "${Environment.DIRECTORY_DOWNLOADS}/RMOVIE/"
        )
        return items.sortedByDescending { it.modifiedAt }
    }

    /**
     * The selection matches RELATIVE_PATH exactly, so files in subfolders of the given path are
     * not returned. A null cursor gives an empty list.
     */
    private fun queryMediaStoreCollection(collectionUri: Uri, relativePath: String): List<FileEntry> {
        val items = mutableListOf<FileEntry>()
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.RELATIVE_PATH
        )
        val selection = "${MediaStore.MediaColumns.RELATIVE_PATH} = ?"
        val args = arrayOf(relativePath)
        val sortOrder = "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"

        // use closes the cursor even when a lookup throws; getColumnIndexOrThrow fails the whole
        // load if a projected column is absent.
        contentResolver.query(collectionUri, projection, selection, args, sortOrder)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                // The row's content URI is the collection URI with its _ID appended; openFile,
                // export and deleteEntry later use it as is.
                val uri = Uri.withAppendedPath(collectionUri, id.toString())
                // A null name or MIME type falls back to a default. DATE_MODIFIED is in seconds,
                // so it is multiplied by 1000 to match File.lastModified milliseconds; for
                // example, 1,000 s becomes 1,000,000 ms.
                items += FileEntry(
                    name = cursor.getString(nameColumn) ?: "plik",
                    mimeType = cursor.getString(mimeColumn) ?: "application/octet-stream",
                    sizeBytes = cursor.getLong(sizeColumn),
                    modifiedAt = cursor.getLong(dateColumn) * 1000L,
                    uri = uri,
                    file = null
                )
            }
        }
        return items
    }

    /**
     * Lists Movies/RMOVIE directly. A missing folder, or a null listFiles result (not a directory,
     * or an I/O error), yields an empty list.
     */
    private fun loadFilesFromDirectory(): List<FileEntry> {
        val moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        val appDir = File(moviesDir, "RMOVIE")
        if (!appDir.exists()) {
            return emptyList()
        }

        return appDir.listFiles()
            ?.sortedByDescending { it.lastModified() }
            ?.map { file ->
                FileEntry(
                    name = file.name,
                    mimeType = if (file.extension.equals("mp4", true)) "video/mp4" else "application/octet-stream",
                    sizeBytes = file.length(),
                    modifiedAt = file.lastModified(),
                    uri = null,
                    file = file
                )
            }
            ?: emptyList()
    }

    private fun openFile(entry: FileEntry) {
        if (entry.mimeType != "video/mp4") {
            showToast(getString(R.string.preview_only_mp4))
            return
        }

        val uri = entry.uri ?: entry.file?.let { file ->
            FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
        } ?: run {
            showToast(getString(R.string.file_missing))
            return
        }

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "video/mp4")
            // The grant lets the player read the content or FileProvider URI without holding
            // storage permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        try {
            startActivity(intent)
        } catch (_: Exception) {
            showToast(getString(R.string.playback_app_missing))
        }
    }

    private fun confirmDelete(entry: FileEntry) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_file_title))
            .setMessage(getString(R.string.delete_file_message, entry.name))
            .setPositiveButton(getString(R.string.delete_confirm_button)) { _, _ ->
                if (deleteEntry(entry)) {
                    showToast(getString(R.string.file_deleted))
                    loadFiles()
                } else {
                    showToast(getString(R.string.file_delete_failed))
                }
            }
            .setNegativeButton(getString(R.string.cancel_button), null)
            .show()
    }

    /**
     * Builds the encrypt dialog from the recording options layout. The layout's discard button is
     * hidden and "delete original" starts checked. The suggested name is the entry name without
     * its last extension: "clip.mp4" becomes "clip", and a name with no dot stays whole.
     */
    private fun showEncryptDialog(entry: FileEntry) {
        val dialogBinding = DialogRecordingOptionsBinding.inflate(layoutInflater)
        dialogBinding.fileNameEditText.setText(entry.name.substringBeforeLast('.', entry.name))
        dialogBinding.recordingStatsText.text = getString(
            R.string.recording_stats,
            formatBytes(entrySize(entry)),
            formatBytes(getAvailableStorageBytes())
        )
        dialogBinding.deleteOriginalCheckBox.isChecked = true
        dialogBinding.discardRecordingButton.visibility = View.GONE
        dialogBinding.generatePasswordButton.setOnClickListener {
            dialogBinding.passwordEditText.setText(generateStrongPassword())
        }

        // Local to this dialog, so each time the dialog opens the password starts hidden.
        var passwordVisible = false
        dialogBinding.togglePasswordButton.setOnClickListener {
            passwordVisible = !passwordVisible
            dialogBinding.passwordEditText.inputType = if (passwordVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Changing inputType moves the cursor, so it is put back at the end of the text.
            dialogBinding.passwordEditText.setSelection(dialogBinding.passwordEditText.text?.length ?: 0)
            dialogBinding.togglePasswordButton.text = if (passwordVisible) {
                getString(R.string.hide_password_button)
            } else {
                getString(R.string.show_password_button)
            }
        }

        // Buttons get null listeners here and real ones in setOnShowListener, because a listener
        // set on the builder closes the dialog on every click, even when the password is missing.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.recording_options_title))
            .setView(dialogBinding.root)
            .setNeutralButton(getString(R.string.preview_button), null)
            .setNegativeButton(getString(R.string.cancel_button), null)
            .setPositiveButton(getString(R.string.encrypt_button), null)
            .create()

        dialog.setOnShowListener {
            // Preview leaves the dialog open, so the user can watch the source and then encrypt
            // it.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                openFile(entry)
            }

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val passwordValue = dialogBinding.passwordEditText.text?.toString().orEmpty()
                val passwordChars = passwordValue.toCharArray()
                // An empty password stops here; the dialog stays open and shows a field error.
                if (passwordChars.isEmpty()) {
                    dialogBinding.passwordEditText.error = getString(R.string.password_required)
                    return@setOnClickListener
                }

                val requestedName = dialogBinding.fileNameEditText.text?.toString().orEmpty()
                val deleteOriginal = dialogBinding.deleteOriginalCheckBox.isChecked
                // The field is cleared and the dialog closed before the job starts. A copy of the
                // password goes to encryptExistingFile, which zeroes it on the worker, and the
                // local array is zeroed right after the hand-off.
                dialogBinding.passwordEditText.setText("")
                dialog.dismiss()
                encryptExistingFile(entry, requestedName, passwordChars.copyOf(), deleteOriginal)
                passwordChars.fill('\u0000')
            }
        }

        dialog.show()
    }

    /**
     * Same structure as the encrypt dialog, except that both preview and export need a password.
     * The name field later feeds buildDecryptedFileName.
     */
    private fun showDecryptDialog(entry: FileEntry) {
        val dialogBinding = DialogDecryptOptionsBinding.inflate(layoutInflater)
        dialogBinding.decryptFileNameEditText.setText(entry.name.substringBeforeLast('.', entry.name))
        dialogBinding.decryptStatsText.text = getString(
            R.string.recording_stats,
            formatBytes(entrySize(entry)),
            formatBytes(getAvailableStorageBytes())
        )

        var passwordVisible = false
        dialogBinding.decryptTogglePasswordButton.setOnClickListener {
            passwordVisible = !passwordVisible
            dialogBinding.decryptPasswordEditText.inputType = if (passwordVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            dialogBinding.decryptPasswordEditText.setSelection(dialogBinding.decryptPasswordEditText.text?.length ?: 0)
            dialogBinding.decryptTogglePasswordButton.text = if (passwordVisible) {
                getString(R.string.hide_password_button)
            } else {
                getString(R.string.show_password_button)
            }
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.decrypt_options_title))
            .setView(dialogBinding.root)
            .setNeutralButton(getString(R.string.decrypt_preview_button), null)
            .setNegativeButton(getString(R.string.cancel_button), null)
            .setPositiveButton(getString(R.string.decrypt_export_button), null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                val passwordChars = dialogBinding.decryptPasswordEditText.text?.toString().orEmpty().toCharArray()
                if (passwordChars.isEmpty()) {
                    dialogBinding.decryptPasswordEditText.error = getString(R.string.decrypt_password_required)
                    return@setOnClickListener
                }
                // Preview decrypts into a temporary file on the worker; the dialog closes as soon
                // as the job is queued.
                previewDecryptedFile(entry, passwordChars.copyOf())
                dialogBinding.decryptPasswordEditText.setText("")
                passwordChars.fill('\u0000')
                dialog.dismiss()
            }

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val passwordChars = dialogBinding.decryptPasswordEditText.text?.toString().orEmpty().toCharArray()
                if (passwordChars.isEmpty()) {
                    dialogBinding.decryptPasswordEditText.error = getString(R.string.decrypt_password_required)
                    return@setOnClickListener
                }

                val requestedName = dialogBinding.decryptFileNameEditText.text?.toString().orEmpty()
                dialogBinding.decryptPasswordEditText.setText("")
                dialog.dismiss()
                // The chooser takes ownership of this copy and zeroes it on whichever button or
                // cancel closes it.
                showDecryptExportChooser(entry, requestedName, passwordChars.copyOf())
                passwordChars.fill('\u0000')
            }
        }

        dialog.show()
    }

    /**
     * Quick export copies the stored bytes as they are, without decrypting. The neutral button
     * goes straight to the picker.
     */
    private fun exportFile(entry: FileEntry) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.export_dialog_title))
            .setMessage(getString(R.string.export_dialog_message))
            .setPositiveButton(getString(R.string.export_quick_button)) { _, _ ->
                performQuickExport(entry)
            }
            .setNeutralButton(getString(R.string.export_choose_place_button)) { _, _ ->
                launchExportPicker(entry)
            }
            .setNegativeButton(getString(R.string.cancel_button), null)
            .show()
    }

    /**
     * Before Android 10, and in a managed profile on Android 11 or later, quick export opens the
     * picker instead of writing to public storage.
     */
    private fun performQuickExport(entry: FileEntry) {
        if (shouldUseDocumentPickerForExport()) {
            launchExportPicker(entry)
            return
        }

        workExecutor.execute {
            val result = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    exportFileWithMediaStore(entry)
                } else {
                    exportFileLegacy(entry)
                }
            }
            // A failed direct write falls back to the picker for the same entry, so the user is
            // asked where to save instead of being shown an error.
            runOnUiThread {
                result.onSuccess {
                    showToast(getString(R.string.file_exported))
                }.onFailure {
                    launchExportPicker(entry)
                }
            }
        }
    }

    /**
     * Inserts a Downloads row under Download/RMOVIE_EXPORT with the entry's name and MIME type,
     * then streams the source into it. An insert that returns null fails the export.
     */
    private fun exportFileWithMediaStore(entry: FileEntry) {
        val displayName = entry.name
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, entry.mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/RMOVIE_EXPORT")
        }

        // Every entry goes to Downloads: the Video collection refuses a Download/ folder.
        val targetUri = contentResolver.insert(downloadsCollectionUri(), values)
            ?: throw IllegalStateException("create failed")

        try {
            // A null stream is turned into an exception, so the catch below removes the row that
            // was just inserted.
            contentResolver.openOutputStream(targetUri, "w").use { output ->
                if (output == null) error("open output failed")
                openEntryInput(entry).use { input ->
                    input.copyTo(output)
                }
            }
        } catch (error: Exception) {
            // A failed copy leaves no empty download behind; the rethrow triggers the fallback.
            contentResolver.delete(targetUri, null, null)
            throw error
        }
    }

    /**
     * Writes into Download/RMOVIE_EXPORT through the File API. It creates the folder when missing
     * and picks a free name, so an earlier export is not overwritten.
     */
    private fun exportFileLegacy(entry: FileEntry) {
        val exportDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "RMOVIE_EXPORT"
        )
        if (!exportDir.exists()) {
            exportDir.mkdirs()
        }

        val targetFile = buildUniqueChildFile(exportDir, entry.name)
        openEntryInput(entry).use { input ->
            FileOutputStream(targetFile).use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * The entry waits here for exportDocumentLauncher, and its name becomes the picker's suggested
     * file name.
     */
    private fun launchExportPicker(entry: FileEntry) {
        pendingExportEntry = entry
        exportDocumentLauncher.launch(entry.name)
    }

    /**
     * Copies the source bytes into the document the user picked. "w" opens it for writing, and a
     * null stream fails the job.
     */
    private fun exportFileToPickedUri(entry: FileEntry, targetUri: Uri) {
        contentResolver.openOutputStream(targetUri, "w").use { output ->
            if (output == null) error("open output failed")
            openEntryInput(entry).use { input ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Owns passwordChars until one of its exits runs. The quick and picker buttons pass a fresh
     * copy onward and then zero this array; the negative button and the cancel listener (back
     * press or outside tap) only zero it.
     */
    private fun showDecryptExportChooser(entry: FileEntry, requestedName: String, passwordChars: CharArray) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.export_dialog_title))
            .setMessage(getString(R.string.decrypt_export_dialog_message))
            .setPositiveButton(getString(R.string.decrypt_export_quick_button)) { _, _ ->
                performQuickDecryptedExport(entry, requestedName, passwordChars.copyOf())
                passwordChars.fill('\u0000')
            }
            .setNeutralButton(getString(R.string.export_choose_place_button)) { _, _ ->
                pendingDecryptExportRequest = DecryptExportRequest(entry, requestedName, passwordChars.copyOf())
                // The picker suggests the sanitized name ending in .mp4, so "clip" becomes
                // "clip.mp4".
                decryptExportDocumentLauncher.launch(buildDecryptedFileName(requestedName))
                passwordChars.fill('\u0000')
            }
            .setNegativeButton(getString(R.string.cancel_button)) { _, _ ->
                passwordChars.fill('\u0000')
            }
            .setOnCancelListener {
                passwordChars.fill('\u0000')
            }
            .show()
    }

    /**
     * The screen stays on while the worker decrypts, and the flag is cleared on the UI thread when
     * the job ends. The target is created inside runCatching, so a failed insert is reported like
     * any other failure. The list is not reloaded here.
     */
    private fun performQuickDecryptedExport(entry: FileEntry, requestedName: String, passwordChars: CharArray) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        workExecutor.execute {
            val result = runCatching {
                val displayName = buildDecryptedFileName(requestedName)
                val target = createPublicDecryptedTarget(displayName)
                try {
                    target.openOutputStream().use { output ->
                        decryptToOutput(entry, output, passwordChars)
                    }
                    // Size is read after use has closed the stream, so it counts everything
                    // written. A size of zero, including an unreadable one that size() maps to 0,
                    // counts as failure and deletes the target.
                    if (target.size() <= 0L) {
                        error(getString(R.string.decrypted_file_empty))
                    }
                } catch (error: Exception) {
                    target.delete()
                    throw error
                }
            }
            // Zeroed whether the job succeeded or failed, because runCatching has already captured
            // the outcome.
            passwordChars.fill('\u0000')

            runOnUiThread {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                result.onSuccess {
                    showToast(getString(R.string.decrypted_export_quick_success))
                }.onFailure {
                    // buildSafeDecryptionMessage returns one fixed string, so no exception text
                    // reaches the toast.
                    showToast(buildSafeDecryptionMessage(it))
                }
            }
        }
    }

    /**
     * Follows the quick path, but the picker has already created the document, so only the writing
     * and, on failure, the removal happen here.
     */
    private fun decryptAndExportToPickedUri(request: DecryptExportRequest, targetUri: Uri) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        workExecutor.execute {
            val result = runCatching {
                contentResolver.openOutputStream(targetUri, "w").use { output ->
                    if (output == null) error(getString(R.string.target_open_failed))
                    decryptToOutput(request.entry, output, request.passwordChars)
                }
            }.onFailure {
                // As on the quick path, a failed decryption leaves no document at the picked place.
                runCatching { DocumentsContract.deleteDocument(contentResolver, targetUri) }
            }
            request.passwordChars.fill('\u0000')

            runOnUiThread {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                result.onSuccess {
                    showToast(getString(R.string.decryption_exported))
                }.onFailure {
                    showToast(buildSafeDecryptionMessage(it))
                }
            }
        }
    }

    /**
     * Decrypts into a fresh .mp4 from AppStorage.createTempFile and opens it in a player through
     * FileProvider. AppStorage.cleanupTempFiles runs first on the worker. An empty result or any
     * exception deletes the partial temp file before the error is reported.
     */
    private fun previewDecryptedFile(entry: FileEntry, passwordChars: CharArray) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        workExecutor.execute {
            val result = runCatching {
                AppStorage.cleanupTempFiles(this)
                val tempFile = AppStorage.createTempFile(this, ".mp4")
                try {
                    FileOutputStream(tempFile).use { output ->
                        decryptToOutput(entry, output, passwordChars)
                    }
                    if (tempFile.length() <= 0L) {
                        error(getString(R.string.decrypted_file_empty))
                    }
                } catch (error: Exception) {
                    if (tempFile.exists()) {
                        tempFile.delete()
                    }
                    throw error
                }

                tempFile
            }
            passwordChars.fill('\u0000')

            runOnUiThread {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                result.onSuccess { tempFile ->
                    val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", tempFile)
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "video/mp4")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    try {
                        startActivity(intent)
                        showToast(getString(R.string.decryption_preview_ready))
                    } catch (_: Exception) {
                        showToast(getString(R.string.preview_app_missing))
                    }
                }.onFailure {
                    showToast(buildSafeDecryptionMessage(it))
                }
            }
        }
    }

    /**
     * Runs encryptAndStoreFile on the worker. Its Boolean result picks the message: true means the
     * original was also removed. The list is reloaded only on success.
     */
    private fun encryptExistingFile(
        entry: FileEntry,
        requestedName: String,
        passwordChars: CharArray,
        deleteOriginal: Boolean
    ) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        workExecutor.execute {
            val result = runCatching {
                encryptAndStoreFile(entry, requestedName, passwordChars, deleteOriginal)
            }
            passwordChars.fill('\u0000')

            runOnUiThread {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                result.onSuccess { deletedOriginal ->
                    val message = if (deletedOriginal) {
                        getString(R.string.encrypted_and_deleted)
                    } else {
                        getString(R.string.encrypted_without_deleting_original)
                    }
                    showToast(message)
                    loadFiles()
                }.onFailure {
                    showToast(buildSafeEncryptionMessage(it))
                }
            }
        }
    }

    /**
     * Closes the source stream after FileCrypto.decrypt returns or throws; the caller owns and
     * closes the output stream.
     */
    private fun decryptToOutput(entry: FileEntry, output: OutputStream, passwordChars: CharArray) {
        openEntryInput(entry).use { input ->
            FileCrypto.decrypt(input, output, passwordChars)
        }
    }

    private fun openEntryInput(entry: FileEntry): InputStream {
        entry.file?.let { return it.inputStream() }
        val sourceUri = entry.uri ?: error(getString(R.string.missing_source))
        if (sourceUri.scheme.equals(ContentResolver.SCHEME_FILE, true)) {
            val path = sourceUri.path ?: error(getString(R.string.source_open_failed))
            return File(path).inputStream()
        }
        return contentResolver.openInputStream(sourceUri)
            ?: error(getString(R.string.source_open_failed))
    }

    /**
     * Uses the same order as openEntryInput. A file that is already gone counts as deleted. A
     * content URI counts as deleted only when the resolver reports at least one removed row. An
     * entry with neither file nor URI returns false.
     */
    private fun deleteEntry(entry: FileEntry): Boolean {
        entry.file?.let { file ->
            return !file.exists() || file.delete()
        }

        val uri = entry.uri ?: return false
        if (uri.scheme.equals(ContentResolver.SCHEME_FILE, true)) {
            val path = uri.path ?: return false
            val file = File(path)
            return !file.exists() || file.delete()
        }

        return contentResolver.delete(uri, null, null) > 0
    }

    /**
     * The file comes from AppStorage.createEncryptedFile. The entry is file-backed, with size 0
     * until data is written to it.
     */
    private fun createEncryptedTarget(displayName: String): FileEntry {
        val targetFile = AppStorage.createEncryptedFile(this, displayName)
        return FileEntry(
            name = displayName,
            mimeType = "application/octet-stream",
            sizeBytes = 0L,
            modifiedAt = System.currentTimeMillis(),
            uri = null,
            file = targetFile
        )
    }

    /**
     * Mirrors openEntryInput for writing; FileOutputStream truncates an existing file.
     */
    private fun openOutputForEntry(entry: FileEntry): OutputStream {
        entry.file?.let { return FileOutputStream(it) }
        val targetUri = entry.uri ?: error(getString(R.string.missing_target))
        if (targetUri.scheme.equals(ContentResolver.SCHEME_FILE, true)) {
            val path = targetUri.path ?: error(getString(R.string.target_open_failed))
            return FileOutputStream(File(path))
        }
        return contentResolver.openOutputStream(targetUri, "w")
            ?: error(getString(R.string.target_open_failed))
    }

    /**
     * Gives the size used by the dialogs and by the post-copy check. Every unknown size maps to 0:
     * a missing file, an entry with no source, a null descriptor, or a negative length. For
     * example, a descriptor that reports -1 gives 0.
     */
    private fun entrySize(entry: FileEntry): Long {
        entry.file?.let { file ->
            return if (file.exists()) file.length() else 0L
        }

        val uri = entry.uri ?: return 0L
        if (uri.scheme.equals(ContentResolver.SCHEME_FILE, true)) {
            val path = uri.path ?: return 0L
            val file = File(path)
            return if (file.exists()) file.length() else 0L
        }

        contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
            return if (descriptor.length >= 0L) descriptor.length else 0L
        }
        return 0L
    }

    /**
     * Encrypts in two stages: first into a temporary file in cacheDir, then a copy into the stored
     * target, so a failed encryption never creates a target. Returns deleteOriginal when every
     * step succeeds, and the finally block removes the temporary file on every path.
     */
    private fun encryptAndStoreFile(
        entry: FileEntry,
        requestedName: String,
        passwordChars: CharArray,
        deleteOriginal: Boolean
    ): Boolean {
        val displayName = buildEncryptedFileName(requestedName)
        // createTempFile inserts a random part between the prefix and the suffix, so repeated runs
        // do not reuse a name.
        val tempFile = File.createTempFile("video10k_encrypt_", ".tmp", cacheDir)

        try {
            openEntryInput(entry).use { input ->
                FileOutputStream(tempFile).use { output ->
                    FileCrypto.encrypt(input, output, passwordChars)
                }
            }

            // An encrypted output no longer than the header is treated as empty and rejected
            // before anything is written to the target.
            if (tempFile.length() <= FileCrypto.HEADER_SIZE) {
                error(getString(R.string.encrypted_file_empty))
            }

            // Created only after the encrypted data has passed the size check.
            val targetEntry = createEncryptedTarget(displayName)
            try {
                tempFile.inputStream().use { input ->
                    openOutputForEntry(targetEntry).use { output ->
                        input.copyTo(output)
                    }
                }

                // The same header-size floor is checked again on the stored copy, so a short copy
                // counts as a failure and the target is removed below.
                if (entrySize(targetEntry) <= FileCrypto.HEADER_SIZE) {
                    error(getString(R.string.encrypted_file_empty))
                }
            } catch (error: Exception) {
                // On failure the target is removed, the result of deleteEntry is ignored, and the
                // original exception is rethrown.
                deleteEntry(targetEntry)
                throw error
            }

            // The encrypted copy is kept even if removing the original fails.
            if (deleteOriginal && !deleteEntry(entry)) {
                error(getString(R.string.original_delete_failed))
            }

            // Returns the flag unchanged: false when the original was kept, true only after
            // deleteEntry succeeded.
            return deleteOriginal
        } finally {
            if (tempFile.exists()) {
                tempFile.delete()
            }
        }
    }

    /**
     * "clip" becomes "clip.aes"; "clip.AES" is kept as it is, because the check ignores case.
     */
    private fun buildEncryptedFileName(requestedName: String): String {
        val baseName = sanitizeFileName(requestedName)
        return if (baseName.endsWith(".aes", true)) baseName else "$baseName.aes"
    }

    private fun buildDecryptedFileName(requestedName: String): String {
        val baseName = sanitizeFileName(requestedName)
        return if (baseName.endsWith(".mp4", true)) baseName else "$baseName.mp4"
    }

    /**
     * Trims the name and replaces each of \ / : * ? " < > | with an underscore. A blank name
     * becomes "VID_" plus the current milliseconds. Example: " a/b:c " becomes "a_b_c".
     */
    private fun sanitizeFileName(requestedName: String): String {
        val trimmed = requestedName.trim().ifBlank { "VID_${System.currentTimeMillis()}" }
        return trimmed.replace(Regex("""[\\/:*?"<>|]"""), "_")
    }

    /**
     * Adds " (n)" before the last extension, counting from 1, until no file with that name exists.
     * Example: if "clip.mp4" and "clip (1).mp4" exist, it returns "clip (2).mp4"; an existing
     * "notes" gives "notes (1)".
     */
    private fun buildUniqueChildFile(parent: File, displayName: String): File {
        val baseName = displayName.substringBeforeLast('.', displayName)
        val extension = displayName.substringAfterLast('.', "")
        var candidate = File(parent, displayName)
        var index = 1
        while (candidate.exists()) {
            val nextName = if (extension.isBlank()) {
                "$baseName ($index)"
            } else {
                "$baseName ($index).$extension"
            }
            candidate = File(parent, nextName)
            index += 1
        }
        return candidate
    }

    /**
     * Draws each of the 22 characters independently with SecureRandom from a fixed set of 70 that
     * leaves out I, O, l, 0 and 1.
     */
    private fun generateStrongPassword(length: Int = 22): String {
        val allowedChars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#%^&*()-_=+"
        val random = SecureRandom()
        return buildString(length) {
            repeat(length) {
                append(allowedChars[random.nextInt(allowedChars.length)])
            }
        }
    }

    private fun getAvailableStorageBytes(): Long {
        return AppStorage.availableStorageBytes(this)
    }

    /**
     * Divides by 1024 until the value is below 1024 or TB is reached, then prints two decimals
     * with Locale.US so the separator is a dot. Examples: 1023 gives "1023 B", 1536 gives "1.50
     * KB", and 3,221,225,472 gives "3.00 GB".
     */
    private fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unitIndex = -1
        do {
            value /= 1024.0
            unitIndex++
        } while (value >= 1024.0 && unitIndex < units.lastIndex)
        return String.format(Locale.US, "%.2f %s", value, units[unitIndex])
    }

    /**
     * The throwable is not read, so every encryption failure shows the same fixed text.
     */
    private fun buildSafeEncryptionMessage(error: Throwable): String {
        return getString(R.string.encryption_failed_safe)
    }

    private fun buildSafeDecryptionMessage(error: Throwable): String {
        return getString(R.string.decryption_failed_safe)
    }

    /**
     * True before Android 10. On Android 10 it is false, and from Android 11 it is true only in a
     * managed profile.
     */
    private fun shouldUseDocumentPickerForExport(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true
        }
        return isManagedProfileCompat()
    }

    /**
     * UserManager.isManagedProfile exists only from API 30, so Android 10 is treated as not
     * managed.
     */
    private fun isManagedProfileCompat(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isManagedProfileApi30()
    }

    private fun isManagedProfileApi30(): Boolean {
        val userManager = getSystemService(UserManager::class.java)
        return userManager != null && userManager.isManagedProfile
    }

    /**
     * Used only on Android 10 and later, where the Downloads collection exists.
     */
    private fun downloadsCollectionUri(): Uri {
        return MediaStore.Downloads.EXTERNAL_CONTENT_URI
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Both variants place the decrypted file in an RMOVIE folder under Movies and return a
     * PublicExportTarget for writing it.
     */
    private fun createPublicDecryptedTarget(displayName: String): PublicExportTarget {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            createPublicDecryptedTargetQ(displayName)
        } else {
            createPublicDecryptedTargetLegacy(displayName)
        }
    }

    /**
     * size() reads the length through an asset descriptor, and an unknown length becomes 0, which
     * makes the caller treat the export as empty.
     */
    private fun createPublicDecryptedTargetQ(displayName: String): PublicExportTarget {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/RMOVIE")
        }
        val targetUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: error(getString(R.string.target_open_failed))

        return object : PublicExportTarget {
            override fun openOutputStream(): OutputStream {
                return contentResolver.openOutputStream(targetUri, "w")
                    ?: error(getString(R.string.target_open_failed))
            }

            override fun size(): Long {
                contentResolver.openAssetFileDescriptor(targetUri, "r")?.use { descriptor ->
                    return if (descriptor.length >= 0L) descriptor.length else 0L
                }
                return 0L
            }

            override fun delete() {
                contentResolver.delete(targetUri, null, null)
            }
        }
    }

    /**
     * The free name is chosen when the target is created, before any bytes are written; size() on
     * a missing file returns 0.
     */
    private fun createPublicDecryptedTargetLegacy(displayName: String): PublicExportTarget {
        val appDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "RMOVIE")
        if (!appDir.exists()) {
            appDir.mkdirs()
        }
        val targetFile = buildUniqueChildFile(appDir, displayName)

        return object : PublicExportTarget {
            override fun openOutputStream(): OutputStream {
                return FileOutputStream(targetFile)
            }

            override fun size(): Long {
                return targetFile.length()
            }

            override fun delete() {
                targetFile.delete()
            }
        }
    }

    /**
     * Its password array is zeroed by whichever launcher path consumes the request.
     */
    private class DecryptExportRequest(
        val entry: FileEntry,
        val requestedName: String,
        val passwordChars: CharArray
    )

    /**
     * One row of the list. Every builder shown sets exactly one of uri and file, and the helpers
     * check file first.
     */
    data class FileEntry(
        val name: String,
        val mimeType: String,
        val sizeBytes: Long,
        val modifiedAt: Long,
        val uri: Uri?,
        val file: File?
    ) {
        /**
         * True for any type other than video/mp4, or for a name ending in .aes in any case. For
         * example, "notes.txt" typed octet-stream counts as encrypted, so its row offers
         * decryption.
         */
        val isEncrypted: Boolean
            get() = mimeType != "video/mp4" || name.endsWith(".aes", true)
    }

    private class FileEntryAdapter(
        private val onOpen: (FileEntry) -> Unit,
        private val onEncrypt: (FileEntry) -> Unit,
        private val onDecrypt: (FileEntry) -> Unit,
        private val onExport: (FileEntry) -> Unit,
        private val onDelete: (FileEntry) -> Unit
    ) : RecyclerView.Adapter<FileEntryAdapter.ViewHolder>() {
        private val items = mutableListOf<FileEntry>()

        /**
         * Replaces every row and redraws the whole list; loadFiles always submits the full list.
         */
        fun submit(newItems: List<FileEntry>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding = ItemFileEntryBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return ViewHolder(binding, onOpen, onEncrypt, onDecrypt, onExport, onDelete)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        class ViewHolder(
            private val binding: ItemFileEntryBinding,
            private val onOpen: (FileEntry) -> Unit,
            private val onEncrypt: (FileEntry) -> Unit,
            private val onDecrypt: (FileEntry) -> Unit,
            private val onExport: (FileEntry) -> Unit,
            private val onDelete: (FileEntry) -> Unit
        ) : RecyclerView.ViewHolder(binding.root) {
            /**
             * The date uses the device locale's default date-time format. sizeKb uses integer
             * division, so 1,500 bytes shows as 1 and anything under 1024 shows as 0. Listeners
             * are set on every bind because a recycled holder still carries the previous row's
             * listeners.
             */
            fun bind(entry: FileEntry) {
                val modified = DateFormat.getDateTimeInstance()
                    .format(Date(entry.modifiedAt))
                val sizeKb = entry.sizeBytes / 1024
                binding.fileNameText.text = if (entry.isEncrypted) {
                    "${entry.name} [AES]"
                } else {
                    entry.name
                }
                binding.fileInfoText.text = binding.root.context.getString(
                    R.string.file_info_format,
                    modified,
                    sizeKb
                )
                // Only video/mp4 rows can be opened, and openFile checks the same rule again.
                binding.openButton.isEnabled = entry.mimeType == "video/mp4"
                binding.openButton.setOnClickListener { onOpen(entry) }
                binding.encryptButton.visibility = View.VISIBLE
                binding.encryptButton.text = if (entry.isEncrypted) {
                    binding.root.context.getString(R.string.decrypt_existing_button)
                } else {
                    binding.root.context.getString(R.string.encrypt_existing_button)
                }
                binding.encryptButton.setOnClickListener {
                    if (entry.isEncrypted) {
                        onDecrypt(entry)
                    } else {
                        onEncrypt(entry)
                    }
                }
                binding.exportButton.setOnClickListener { onExport(entry) }
                binding.deleteButton.setOnClickListener { onDelete(entry) }
            }
        }
    }

    /**
     * Lets performQuickDecryptedExport write through MediaStore or through a File the same way.
     * The caller opens the stream, checks the size after closing it, and calls delete on failure.
     */
    private interface PublicExportTarget {
        fun delete()

        fun openOutputStream(): OutputStream

        fun size(): Long
    }
}
