/*
 * Works out where the app keeps its files. The base folder sits under the app's external Movies
 * directory, or under internal files storage when that directory is not there. It holds separate
 * plain and encrypted folders, and a temp folder lives in the cache directory. Folder helpers
 * create directories as they resolve them, so callers get paths whose parent already exists.
 */
package com.obnelor.app

import android.content.Context
import android.os.Environment
import java.io.File

object AppStorage {

    private const val APP_FOLDER = "RMOVIE_APP"
    private const val PLAIN_FOLDER = "plain"
    private const val ENCRYPTED_FOLDER = "encrypted"
    private const val TEMP_FOLDER = "encrypt_tmp"

    fun createPlainRecordingFile(context: Context, displayName: String): File {
        return File(plainDir(context), displayName)
    }

    fun createEncryptedFile(context: Context, displayName: String): File {
        return createUniqueFile(encryptedDir(context), displayName)
    }

    fun listPrivateFiles(context: Context): List<File> {
        return buildList {
            // listFiles returns null when listing fails, and orEmpty turns that into no entries;
            // subfolders are listed along with files.
            addAll(plainDir(context).listFiles().orEmpty())
            addAll(encryptedDir(context).listFiles().orEmpty())
        }
    }

    fun createTempFile(context: Context, suffix: String = ".tmp"): File {
        val dir = tempDir(context)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File.createTempFile("video10k_tmp_", suffix, dir)
    }

    fun cleanupTempFiles(context: Context) {
        // Only regular files are deleted: subfolders stay, and a missing temp folder makes this do
        // nothing.
        tempDir(context).listFiles()?.forEach { file ->
            if (file.isFile) {
                file.delete()
            }
        }
    }

    fun availableStorageBytes(context: Context): Long {
        return baseDir(context).usableSpace
    }

    private fun plainDir(context: Context): File {
        return ensureDir(File(baseDir(context), PLAIN_FOLDER))
    }

    private fun encryptedDir(context: Context): File {
        return ensureDir(File(baseDir(context), ENCRYPTED_FOLDER))
    }

    private fun tempDir(context: Context): File {
        return File(context.cacheDir, TEMP_FOLDER)
    }

    internal fun baseDir(context: Context): File {
        // getExternalFilesDir returns null when external storage is unavailable, and then the
        // folder goes under internal filesDir instead.
        val externalRoot = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        return ensureDir(
            if (externalRoot != null) {
                File(externalRoot, APP_FOLDER)
            } else {
                File(context.filesDir, APP_FOLDER)
            }
        )
    }

    internal fun ensureDir(directory: File): File {
        if (!directory.exists()) {
            directory.mkdirs()
        }
        return directory
    }

    // Appends " (n)" before the extension until the name is free in the directory.
    private fun createUniqueFile(directory: File, displayName: String): File {
        val normalizedName = displayName.trim().ifBlank { "file" }
        val extensionIndex = normalizedName.lastIndexOf('.')
        // Only a dot after the first character starts an extension, so ".hidden" is a base name
        // with no extension, while "a.tar.gz" splits into "a.tar" and ".gz".
        val baseName = if (extensionIndex > 0) normalizedName.substring(0, extensionIndex) else normalizedName
        val extension = if (extensionIndex > 0) normalizedName.substring(extensionIndex) else ""
        var candidate = File(directory, normalizedName)
        var index = 1
        // If clip.mp4 and clip (1).mp4 already exist, the loop ends at clip (2).mp4; the file
        // itself is not created here, only a free name is found.
        while (candidate.exists()) {
            candidate = File(directory, "$baseName ($index)$extension")
            index += 1
        }
        return candidate
    }
}
