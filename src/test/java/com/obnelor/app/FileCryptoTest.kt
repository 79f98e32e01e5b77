/*
 * Tests FileCrypto's stream format on 3000 known bytes encrypted once with a fixed password.
 * Malformed headers must fail with specific messages, and a wrong password or a changed body byte
 * must throw without writing any plaintext.
 */
package com.obnelor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayOutputStream

class FileCryptoTest {
    /**
     * Bytes run 0, 1, 2 and so on, wrapping from 127 to -128, so every byte value appears.
     */
    private val plain = ByteArray(3000) { it.toByte() }
    private val encrypted = ByteArrayOutputStream().also {
        FileCrypto.encrypt(plain.inputStream(), it, "secret".toCharArray())
    }.toByteArray()

    private fun decrypt(bytes: ByteArray, password: String = "secret"): ByteArrayOutputStream {
        val output = ByteArrayOutputStream()
        FileCrypto.decrypt(bytes.inputStream(), output, password.toCharArray())
        return output
    }

    @Test
    fun rejectsMalformedHeaders() {
        val badMagic = encrypted.copyOf().also { it[0] = 'X'.code.toByte() }
        assertEquals("invalid encrypted file", assertThrows(IllegalStateException::class.java) { decrypt(badMagic) }.message)
        // Byte 4 is set to 3; the expected message shows it is read as the format version.
        val otherVersion = encrypted.copyOf().also { it[4] = 3 }
        assertEquals("unsupported encrypted file version", assertThrows(IllegalStateException::class.java) { decrypt(otherVersion) }.message)
        // Keeping only the first 20 bytes ends the stream early enough that reading stops with the
        // end-of-file message.
        val truncated = encrypted.copyOf(20)
        assertEquals("unexpected end of encrypted file", assertThrows(IllegalStateException::class.java) { decrypt(truncated) }.message)
    }

    @Test
    fun wrongPasswordOrAlteredByteFailsTagCheckAndWritesNothing() {
        val output = ByteArrayOutputStream()
        assertThrows(Exception::class.java) {
            FileCrypto.decrypt(encrypted.inputStream(), output, "other".toCharArray())
        }
        // Adds one to the byte 100 past the header; the correct password must then fail too.
        val altered = encrypted.copyOf().also { it[FileCrypto.HEADER_SIZE + 100] = (it[FileCrypto.HEADER_SIZE + 100] + 1).toByte() }
        assertThrows(Exception::class.java) {
            FileCrypto.decrypt(altered.inputStream(), output, "secret".toCharArray())
        }
        // Both failures leave output empty, so decryption writes nothing until the data is
        // verified.
        assertEquals(0, output.size())
    }
}
