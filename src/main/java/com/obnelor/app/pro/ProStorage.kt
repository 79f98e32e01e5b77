package com.obnelor.app.pro

import android.content.Context
import android.os.Environment
import java.io.File

object ProStorage {

    private const val APP_FOLDER = "RMOVIE_APP"
    private const val PRO_FOLDER = "pro"
    private const val WORK_FOLDER = "pro_work"
    private const val PARTIAL_SUFFIX = ".part"

    fun listEncryptedFiles(context: Context): List<File> {
        // A partial file belongs to a recording that was never finished, so it is not listed.
        return proDir(context).listFiles().orEmpty()
            .filter { it.isFile && !it.name.endsWith(PARTIAL_SUFFIX) }
            .sortedByDescending { it.lastModified() }
    }

    fun createPlaybackDirectory(context: Context, name: String): File {
        return ensureDir(File(workDir(context), name))
    }

    fun cleanupWorkingFiles(context: Context) {
        // Decrypted segments are plaintext, so every folder in here goes, not only the files.
        workDir(context).listFiles()?.forEach { it.deleteRecursively() }
    }

    private fun proDir(context: Context): File {
        // Without external storage the folder goes in internal storage, as in AppStorage.
        val root = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir
        return ensureDir(File(File(root, APP_FOLDER), PRO_FOLDER))
    }

    private fun workDir(context: Context): File {
        return ensureDir(File(context.cacheDir, WORK_FOLDER))
    }

    private fun ensureDir(directory: File): File {
        if (!directory.exists()) {
            directory.mkdirs()
        }
        return directory
    }
}
