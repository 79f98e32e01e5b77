/*
 * Lists the files that ProStorage reports and lets the user open, export or delete each one.
 * Opening asks for a password, then on one worker thread decrypts every segment of the container
 * into a fresh playback directory and hands that directory to ProPlaybackActivity. Exporting
 * copies the stored file's bytes to Downloads through MediaStore, or to a document the user picks.
 * ProFileAdapter draws the rows and sends each button click back to the activity's methods. The
 * worker executor and pendingExportFile are shared state: the file is set just before the picker
 * launches and is read once in the picker's result callback.
 */
package com.obnelor.app.pro

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.UserManager
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obnelor.app.R
import com.obnelor.app.databinding.ActivityProFilesBinding
import com.obnelor.app.databinding.DialogProOpenBinding
import com.obnelor.app.databinding.ItemProFileEntryBinding
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ProFilesActivity : AppCompatActivity() {
    private lateinit var binding: ActivityProFilesBinding
    private lateinit var workExecutor: ExecutorService
    private lateinit var adapter: ProFileAdapter
    /**
     * Holds the file chosen for export between launching the document picker and receiving its
     * result; the callback clears it on read, so a stray later result finds nothing to copy.
     */
    private var pendingExportFile: File? = null

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED; the launch input is the suggested file name.
     */
    private val exportDocumentLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { target ->
            val source = pendingExportFile
            pendingExportFile = null
            // A null target means the user backed out of the picker without choosing a place.
            if (source == null || target == null) return@registerForActivityResult
            // The copy runs on the worker, so a large file does not hold up the screen.
            workExecutor.execute {
                val result = runCatching { exportFileToPickedUri(source, target) }
                runOnUiThread {
                    result
                        .onSuccess { showToast(getString(R.string.file_exported)) }
                        .onFailure { showToast(getString(R.string.file_export_failed)) }
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this list and its dialogs.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        binding = ActivityProFilesBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Working-file cleanup also runs on every resume, so leftovers are handled both on first
        // start and when returning from another screen.
        ProStorage.cleanupWorkingFiles(this)
        // A single thread runs opens and exports one at a time, in the order they were requested.
        workExecutor = Executors.newSingleThreadExecutor()
        adapter = ProFileAdapter(
            onOpen = ::showOpenDialog,
            onExport = ::exportFile,
            onDelete = ::confirmDelete,
        )
        binding.proFilesRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.proFilesRecyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        ProStorage.cleanupWorkingFiles(this)
        // Reloading here makes the list match storage each time the screen comes back, for example
        // after playback.
        loadFiles()
    }

    override fun onDestroy() {
        // Shutdown does not interrupt a decryption or copy that is already running; it runs to the
        // end.
        workExecutor.shutdown()
        super.onDestroy()
    }

    private fun loadFiles() {
        val files = ProStorage.listEncryptedFiles(this)
        adapter.submit(files)
        binding.proFilesEmptyText.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showOpenDialog(file: File) {
        val dialogBinding = DialogProOpenBinding.inflate(layoutInflater)
        // Visibility state belongs to this one dialog; each open starts hidden.
        var passwordVisible = false
        dialogBinding.proOpenTogglePasswordButton.setOnClickListener {
            passwordVisible = !passwordVisible
            dialogBinding.proOpenPasswordEditText.inputType = if (passwordVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            // Changing inputType can move the cursor, so it is put back at the end of whatever has
            // been typed.
            dialogBinding.proOpenPasswordEditText.setSelection(dialogBinding.proOpenPasswordEditText.text?.length ?: 0)
            dialogBinding.proOpenTogglePasswordButton.text = if (passwordVisible) {
                getString(R.string.hide_password_button)
            } else {
                getString(R.string.show_password_button)
            }
        }

        // Both buttons get null listeners here, and the positive one is replaced after show, so a
        // click on it no longer dismisses on its own.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.pro_open_dialog_title, file.name))
            .setView(dialogBinding.root)
            .setNegativeButton(getString(R.string.cancel_button), null)
            .setPositiveButton(getString(R.string.pro_open_button), null)
            .create()
        // The positive button is wired after showing so an empty password keeps the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The password is read into a CharArray rather than a String so it can be zeroed
                // later.
                val passwordChars = editableToCharArray(dialogBinding.proOpenPasswordEditText.text)
                if (passwordChars.isEmpty()) {
                    dialogBinding.proOpenPasswordEditText.error = getString(R.string.decrypt_password_required)
                    return@setOnClickListener
                }
                // Order matters: the field is wiped and the dialog closed first, then the worker
                // gets its own copy, and the local array is zeroed at once. For "abc", the worker
                // keeps its copy until decryption ends while this array becomes three NUL chars.
                clearEditable(dialogBinding.proOpenPasswordEditText.text)
                dialog.dismiss()
                openEncryptedFile(file, passwordChars.copyOf())
                passwordChars.fill('\u0000')
            }
        }
        dialog.show()
    }

    private fun openEncryptedFile(file: File, passwordChars: CharArray) {
        // Keeps the screen on while decryption runs; the flag is cleared on the UI thread whether
        // or not it worked.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        workExecutor.execute {
            val result = runCatching {
                val container = ProCrypto.open(file, passwordChars)
                // A container with no segments, or one whose footer is not clean, counts as a
                // failed open even if the password was right.
                if (container.parsed.segments.isEmpty() || !container.parsed.hasCleanFooter) {
                    throw IllegalStateException("invalid or unfinished container")
                }
                // The directory name is the file's base name plus the current milliseconds, so two
                // opens of the same file get separate directories.
                val previewDir = ProStorage.createPlaybackDirectory(
                    this,
                    file.nameWithoutExtension + "_" + System.currentTimeMillis(),
                )
                try {
                    // Segments are sorted by their index and written under their position,
                    // zero-padded to five digits: indexes 3, 7, 9 become segment_00000,
                    // segment_00001, segment_00002. The padding keeps name order equal to play
                    // order for up to 100000 segments.
                    container.parsed.segments.sortedBy { it.index }.forEachIndexed { index, segment ->
                        val output = File(previewDir, "segment_${index.toString().padStart(5, '0')}.mp4")
                        output.outputStream().use { out ->
                            ProCrypto.decryptSegment(file, segment, container.dataKey, out)
                        }
                        // An empty output segment aborts the whole open.
                        if (!output.exists() || output.length() <= 0L) {
                            throw IllegalStateException("preview segment empty")
                        }
                    }
                } catch (error: Exception) {
                    // Any failure removes the partly written plaintext directory and then
                    // rethrows, so runCatching records the failure.
                    previewDir.deleteRecursively()
                    throw error
                }
                previewDir
            }
            // runCatching catches every exception, so the worker's copy of the password is zeroed
            // on both success and failure.
            passwordChars.fill('\u0000')
            runOnUiThread {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                result.onSuccess { previewDir ->
                    startActivity(
                        Intent(this, ProPlaybackActivity::class.java)
                            .putExtra("preview_dir", previewDir.absolutePath)
                            .putExtra("display_name", file.name),
                    )
                }.onFailure {
                    // Every failure, whether a wrong password, a damaged container or an I/O
                    // error, shows the same message.
                    showToast(getString(R.string.decryption_failed_safe))
                }
            }
        }
    }

    /**
     * Offers a quick export to Downloads, a picked destination through the document picker, or
     * cancel.
     */
    private fun exportFile(file: File) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.export_dialog_title))
            .setMessage(getString(R.string.pro_export_dialog_message))
            .setPositiveButton(getString(R.string.export_quick_button)) { _, _ ->
                performQuickExport(file)
            }
            .setNeutralButton(getString(R.string.export_choose_place_button)) { _, _ ->
                pendingExportFile = file
                exportDocumentLauncher.launch(file.name)
            }
            .setNegativeButton(getString(R.string.cancel_button), null)
            .show()
    }

    private fun performQuickExport(file: File) {
        // Below Android Q, or inside a managed profile, quick export goes straight to the document
        // picker.
        if (shouldUseDocumentPickerForExport()) {
            pendingExportFile = file
            exportDocumentLauncher.launch(file.name)
            return
        }

        workExecutor.execute {
            val result = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    exportFileWithMediaStore(file)
                } else {
                    @Suppress("DEPRECATION")
                    exportFileLegacy(file)
                }
            }

            runOnUiThread {
                if (result.isSuccess) {
                    showToast(getString(R.string.file_exported))
                    return@runOnUiThread
                }

                // Fall back to letting the user pick a destination.
                pendingExportFile = file
                exportDocumentLauncher.launch(file.name)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun exportFileWithMediaStore(file: File) {
        // The new entry is placed in the Download/RMOVIE_EXPORT folder with a generic binary MIME
        // type.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/RMOVIE_EXPORT")
        }
        val uri = contentResolver.insert(downloadsCollectionUri(), values)
            ?: throw IllegalStateException("create failed")
        try {
            val output = contentResolver.openOutputStream(uri, "w") ?: throw IllegalStateException("open output failed")
            output.use { out ->
                file.inputStream().use { input -> input.copyTo(out) }
            }
        } catch (error: Exception) {
            // On a failed copy, the half-created MediaStore entry is deleted so no broken file
            // stays in Downloads, and the error is rethrown.
            contentResolver.delete(uri, null, null)
            throw error
        }
    }

    @Suppress("DEPRECATION")
    private fun exportFileLegacy(file: File) {
        val exportDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RMOVIE_EXPORT")
        if (!exportDir.exists()) {
            exportDir.mkdirs()
        }
        // The name gets a numeric suffix if a file with that name already exists in the folder.
        val destination = buildUniqueChildFile(exportDir, file.name)
        file.inputStream().use { input ->
            destination.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    private fun exportFileToPickedUri(source: File, target: Uri) {
        // Mode "w" writes to the chosen document; a null stream is turned into an exception so the
        // caller's runCatching reports it.
        val output = contentResolver.openOutputStream(target, "w") ?: throw IllegalStateException("open output failed")
        output.use { out ->
            source.inputStream().use { input -> input.copyTo(out) }
        }
    }

    private fun confirmDelete(file: File) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_file_title))
            .setMessage(getString(R.string.delete_file_message, file.name))
            .setPositiveButton(getString(R.string.delete_confirm_button)) { _, _ ->
                if (file.exists() && !file.delete()) {
                    showToast(getString(R.string.file_delete_failed))
                } else {
                    showToast(getString(R.string.file_deleted))
                    loadFiles()
                }
            }
            .setNegativeButton(getString(R.string.cancel_button), null)
            .show()
    }

    private fun shouldUseDocumentPickerForExport(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || isManagedProfileCompat()
    }

    private fun isManagedProfileCompat(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isManagedProfileApi30()
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun isManagedProfileApi30(): Boolean {
        // A missing UserManager is treated as not being a managed profile.
        return getSystemService(UserManager::class.java)?.isManagedProfile == true
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun downloadsCollectionUri(): Uri {
        return MediaStore.Downloads.EXTERNAL_CONTENT_URI
    }

    /**
     * Copies the text one char at a time, so no String holding the password is created.
     */
    private fun editableToCharArray(editable: Editable?): CharArray {
        if (editable == null) return CharArray(0)
        val result = CharArray(editable.length)
        for (i in result.indices) {
            result[i] = editable[i]
        }
        return result
    }

    private fun clearEditable(editable: Editable?) {
        // Replacing the whole range with "" empties the field's buffer in place.
        editable?.replace(0, editable.length, "")
    }

    /**
     * For "clip.enc", the name "clip (1).enc" is tried, then "clip (2).enc", until one is free;
     * "notes" with no dot becomes "notes (1)". When there is no dot, substringBeforeLast returns
     * the whole name and the extension is empty.
     */
    private fun buildUniqueChildFile(parent: File, displayName: String): File {
        val base = displayName.substringBeforeLast('.', displayName)
        val extension = displayName.substringAfterLast('.', "")
        var target = File(parent, displayName)
        var attempt = 1
        while (target.exists()) {
            val name = if (extension.isBlank()) {
                "$base ($attempt)"
            } else {
                "$base ($attempt).$extension"
            }
            target = File(parent, name)
            attempt++
        }
        return target
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private class ProFileAdapter(
        private val onOpen: (File) -> Unit,
        private val onExport: (File) -> Unit,
        private val onDelete: (File) -> Unit,
    ) : RecyclerView.Adapter<ProFileAdapter.ViewHolder>() {
        /**
         * The adapter keeps its own copy of the list, replaced as a whole on each submit.
         */
        private val items = mutableListOf<File>()

        fun submit(newItems: List<File>) {
            items.clear()
            items.addAll(newItems)
            // The whole list is redrawn, since no per-item change is computed.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val binding = ItemProFileEntryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ViewHolder(binding, onOpen, onExport, onDelete)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        class ViewHolder(
            private val binding: ItemProFileEntryBinding,
            private val onOpen: (File) -> Unit,
            private val onExport: (File) -> Unit,
            private val onDelete: (File) -> Unit,
        ) : RecyclerView.ViewHolder(binding.root) {
            fun bind(file: File) {
                binding.proFileNameText.text = file.name
                // Size is shown in whole KiB by integer division, so a file of 1500 bytes shows 1
                // and one under 1024 bytes shows 0.
                binding.proFileInfoText.text = binding.root.context.getString(
                    R.string.file_info_format,
                    DateFormat.getDateTimeInstance().format(Date(file.lastModified())),
                    file.length() / 1024,
                )
                // Listeners are set again on every bind, so a recycled row always acts on the file
                // it currently shows.
                binding.proOpenButton.setOnClickListener { onOpen(file) }
                binding.proExportButton.setOnClickListener { onExport(file) }
                binding.proDeleteButton.setOnClickListener { onDelete(file) }
            }
        }
    }
}
