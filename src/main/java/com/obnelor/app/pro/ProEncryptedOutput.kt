package com.obnelor.app.pro

import java.io.File

// The writer fills partialFile and renames it to finalFile once the footer is written.
class ProEncryptedOutput(
    val partialFile: File,
    val finalFile: File
)
