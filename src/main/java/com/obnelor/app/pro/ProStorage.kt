package com.obnelor.app.pro

import android.content.Context
import com.obnelor.app.AppStorage
import java.io.File

object ProStorage {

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
        return AppStorage.ensureDir(File(workDir(context), name))
    }

    fun cleanupWorkingFiles(context: Context) {
        // Decrypted segments are plaintext, so every folder in here goes, not only the files.
        workDir(context).listFiles()?.forEach { it.deleteRecursively() }
    }

    // The pro folder sits beside the plain and encrypted ones, in the same app folder.
    private fun proDir(context: Context): File {
        return AppStorage.ensureDir(File(AppStorage.baseDir(context), PRO_FOLDER))
    }

    private fun workDir(context: Context): File {
        return AppStorage.ensureDir(File(context.cacheDir, WORK_FOLDER))
    }
}
