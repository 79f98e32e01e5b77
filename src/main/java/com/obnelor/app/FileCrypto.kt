/*
 * Encrypts and decrypts streams with AES-GCM, using a key derived from a password by
 * PBKDF2-HMAC-SHA256. encrypt draws a fresh random salt and IV and writes them in a header ahead
 * of the ciphertext. decrypt reads that header back, checks the magic bytes and version, and
 * re-derives the same key from the stored salt. Both pass data through in 64 KiB chunks.
 */
package com.obnelor.app

import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object FileCrypto {

    private val FILE_MAGIC = "V10K".toByteArray(Charsets.US_ASCII)
    private const val FILE_VERSION = 2
    private const val PBKDF2_ITERATIONS = 120_000
    private const val BUFFER_SIZE = 64 * 1024
    /**
     * Matches the header encrypt writes: 4 magic + 1 version + 1 salt length + 16 salt + 1 IV
     * length + 12 IV = 35 bytes.
     */
    const val HEADER_SIZE = 35

    private val secureRandom = SecureRandom()

    fun encrypt(input: InputStream, output: OutputStream, passwordChars: CharArray) {
        val salt = ByteArray(16).also(secureRandom::nextBytes)
        val iv = ByteArray(12).also(secureRandom::nextBytes)
        val key = deriveKey(passwordChars, salt)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        }

        // Header: magic, version, salt length, salt, iv length, iv.
        output.write(FILE_MAGIC)
        // OutputStream.write(Int) keeps only the low byte, so the version and both lengths must
        // stay within 0..255.
        output.write(FILE_VERSION)
        output.write(salt.size)
        output.write(salt)
        output.write(iv.size)
        output.write(iv)

        // Closing the cipher stream finishes the cipher, appending the 128-bit GCM tag, and also
        // closes output.
        CipherOutputStream(output, cipher).use { encryptedOutput ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                encryptedOutput.write(buffer, 0, read)
            }
            encryptedOutput.flush()
        }
    }

    fun decrypt(input: InputStream, output: OutputStream, passwordChars: CharArray) {
        val magic = ByteArray(FILE_MAGIC.size)
        readFully(input, magic)
        check(magic.contentEquals(FILE_MAGIC)) { "invalid encrypted file" }

        // read() returns -1 at end of stream, so a truncated header fails these checks too.
        val version = input.read()
        check(version == FILE_VERSION) { "unsupported encrypted file version" }

        val saltLength = input.read()
        check(saltLength > 0) { "invalid encrypted salt" }
        val salt = ByteArray(saltLength)
        readFully(input, salt)

        val ivLength = input.read()
        check(ivLength > 0) { "invalid encrypted iv" }
        val iv = ByteArray(ivLength)
        readFully(input, iv)

        val key = deriveKey(passwordChars, salt)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        }

        // Closing this wrapper also closes input.
        CipherInputStream(input, cipher).use { decryptedInput ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val read = decryptedInput.read(buffer)
                if (read <= 0) break
                output.write(buffer, 0, read)
            }
            output.flush()
        }
    }

    private fun deriveKey(passwordChars: CharArray, salt: ByteArray): SecretKeySpec {
        val keySpec = PBEKeySpec(passwordChars, salt, PBKDF2_ITERATIONS, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val keyMaterial = factory.generateSecret(keySpec).encoded
        // PBEKeySpec keeps its own copy of the password, so this clears that copy and leaves the
        // caller's array as it is; the raw key bytes are then zeroed once copied.
        keySpec.clearPassword()
        return SecretKeySpec(keyMaterial.copyOf(), "AES").also {
            keyMaterial.fill(0)
        }
    }

    private fun readFully(input: InputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            // read may return fewer bytes than asked, so this loops until the buffer is full; -1
            // means the stream ended early.
            val read = input.read(buffer, offset, buffer.size - offset)
            check(read >= 0) { "unexpected end of encrypted file" }
            offset += read
        }
    }
}
