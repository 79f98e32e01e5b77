/*
 * Reads and writes an encrypted, segmented container. The header holds a random AES-256 data key
 * wrapped under a password-derived key. Appended segment records follow, each encrypted with
 * AES-GCM under that data key with its own random nonce, and an optional footer closes the file.
 * createWriter writes the header to a partial file and returns a writer: each appendSegment call
 * adds one record, finish writes the footer and renames the file into place, and abort or close
 * discards it. On the reading side, open runs parse, unwraps the data key with the password, and
 * decryptSegment streams one segment's plaintext out by its recorded offset.
 */
package com.obnelor.app.pro

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object ProCrypto {
    /**
     * Each of these four IDs is written as one byte in the header, and parse rejects a file where
     * any of them differs.
     */
    private const val FORMAT_VERSION = 1
    private const val DATA_AES_GCM = 1
    private const val KDF_PBKDF2_SHA256 = 1
    private const val WRAP_AES_GCM = 1
    /**
     * Record type bytes: one precedes each segment record, the other marks the footer that ends
     * parsing.
     */
    private const val RECORD_SEGMENT = 1
    private const val RECORD_FOOTER = 2
    private const val GCM_NONCE_LENGTH = 12
    /**
     * 128 bits is 16 bytes of tag added to every GCM ciphertext, so a 1000-byte segment becomes
     * 1016 bytes and the 32-byte data key wraps to 48.
     */
    private const val GCM_TAG_LENGTH_BITS = 128
    /**
     * 32 bytes gives an AES-256 data key.
     */
    private const val DEK_LENGTH_BYTES = 32
    private const val BUFFER_SIZE = 64 * 1024
    /**
     * Only new headers get this count; open uses whatever count the file stores, so changing it
     * affects only files written afterwards.
     */
    private const val DEFAULT_PBKDF2_ITERATIONS = 210_000

    /**
     * Leading bytes of every container; parse rejects a file whose first bytes differ.
     */
    private val MAGIC = "V10P".toByteArray(Charsets.US_ASCII)
    /**
     * One shared generator supplies all salts, nonces and data keys.
     */
    private val secureRandom = SecureRandom()

    /**
     * Header fields as parse reads them back; salt, kdfIterations, wrapNonce and wrappedDek are
     * all that open needs to recover the data key.
     */
    data class ContainerHeader(
        val version: Int,
        val kdfIterations: Int,
        val salt: ByteArray,
        val wrapNonce: ByteArray,
        val wrappedDek: ByteArray,
        val defaultSegmentSeconds: Int,
        val strictVerificationDefault: Boolean
    )

    /**
     * Caller-chosen timing for one segment, written into its record unchanged; startOffsetMs plus
     * durationMs also feeds the footer's end time.
     */
    data class SegmentAppendMetadata(
        val index: Int,
        val startOffsetMs: Long,
        val durationMs: Int
    )

    /**
     * One record as located on disk: ciphertextOffset is the absolute byte position where the
     * ciphertext starts, and ciphertextLength includes the 16-byte tag.
     */
    data class SegmentInfo(
        val index: Int,
        val startOffsetMs: Long,
        val durationMs: Int,
        val nonce: ByteArray,
        val ciphertextLength: Long,
        val ciphertextOffset: Long
    )

    /**
     * hasCleanFooter is true only when a footer record was reached and its last byte was 1; a file
     * whose writer never called finish yields its complete segments with false.
     */
    data class ParsedContainer(
        val header: ContainerHeader,
        val segments: List<SegmentInfo>,
        val hasCleanFooter: Boolean
    )

    /**
     * Parsed layout plus the unwrapped data key, the pair decryptSegment needs.
     */
    data class OpenedContainer(
        val parsed: ParsedContainer,
        val dataKey: SecretKeySpec
    )

    /**
     * Appends records to the partial file that createWriter started, then finalizes or deletes it;
     * every write to the file happens under lock, so calls from several threads run one at a time.
     */
    class ProEncryptedFileWriter internal constructor(
        private val partialFile: File,
        private val finalFile: File,
        private val dataKey: SecretKeySpec
    ) : Closeable {
        private val lock = Any()
        // Copy buffer reused by every append; it is only touched inside the lock.
        private val sharedBuffer = ByteArray(BUFFER_SIZE)
        // Set by finish, abort or close; after that appendSegment and finish throw.
        private var closed = false
        // Both feed the footer: the number of appended records and the largest startOffsetMs +
        // durationMs seen, e.g. a segment at 4000 ms lasting 2000 ms raises highestEndMs to 6000.
        private var segmentCount = 0
        private var highestEndMs = 0L

        // Encrypts sourceFile as one record with a fresh random nonce, writing the record header
        // and then the ciphertext; with strictVerification it then decrypts the written bytes and
        // compares hashes, throwing if they differ.
        fun appendSegment(sourceFile: File, metadata: SegmentAppendMetadata, strictVerification: Boolean) {
            val plaintextLength = sourceFile.length()
            // Empty sources are refused, so every record carries at least one byte of ciphertext
            // before the tag.
            if (plaintextLength <= 0L) {
                throw IllegalStateException("empty segment")
            }
            val nonce = ByteArray(GCM_NONCE_LENGTH).also(secureRandom::nextBytes)
            // GCM adds only the tag, so the length is known before encrypting; it has to be
            // written ahead of the data so that parse can skip the ciphertext.
            val ciphertextLength = plaintextLength + (GCM_TAG_LENGTH_BITS / 8)
            val ciphertextOffset: Long
            synchronized(lock) {
                ensureOpen()
                // The record header is 38 bytes with a 12-byte nonce (1 type, 4 index, 8 start, 4
                // duration, 1 nonce length, 12 nonce, 8 length), so in a 94-byte file the
                // ciphertext starts at 132; reading the length inside the lock keeps other appends
                // from moving it.
                ciphertextOffset = partialFile.length() + 1 + 4 + 8 + 4 + 1 + nonce.size + 8
                FileOutputStream(partialFile, true).use { outputStream ->
                    val bufferedOutput = BufferedOutputStream(outputStream, BUFFER_SIZE)
                    bufferedOutput.writeByte(RECORD_SEGMENT)
                    bufferedOutput.writeInt(metadata.index)
                    bufferedOutput.writeLong(metadata.startOffsetMs)
                    bufferedOutput.writeInt(metadata.durationMs)
                    bufferedOutput.writeByte(nonce.size)
                    bufferedOutput.writeBytes(nonce)
                    bufferedOutput.writeLong(ciphertextLength)
                    bufferedOutput.flush()

                    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                        init(Cipher.ENCRYPT_MODE, dataKey, GCMParameterSpec(GCM_TAG_LENGTH_BITS, nonce))
                    }
                    // Closing the cipher stream runs doFinal, which emits the tag, and it also
                    // closes the buffered and file streams beneath it.
                    CipherOutputStream(bufferedOutput, cipher).use { cipherOutput ->
                        sourceFile.inputStream().use { input ->
                            while (true) {
                                val count = input.read(sharedBuffer)
                                if (count <= 0) {
                                    break
                                }
                                cipherOutput.write(sharedBuffer, 0, count)
                            }
                        }
                        cipherOutput.flush()
                    }
                    // Counters change only after the whole record was written, so an exception
                    // during encryption leaves them untouched.
                    segmentCount++
                    highestEndMs = maxOf(highestEndMs, metadata.startOffsetMs + metadata.durationMs)
                }
            }
            // Verification runs outside the lock and reads back only this record's byte range, so
            // other appends can proceed meanwhile; a failure throws after the record is already in
            // the file.
            if (strictVerification) {
                verifySegmentRoundTrip(
                    file = partialFile,
                    segment = SegmentInfo(
                        index = metadata.index,
                        startOffsetMs = metadata.startOffsetMs,
                        durationMs = metadata.durationMs,
                        nonce = nonce,
                        ciphertextLength = ciphertextLength,
                        ciphertextOffset = ciphertextOffset
                    ),
                    dataKey = dataKey,
                    sourceFile = sourceFile
                )
            }
        }

        // Writes the footer (type, segment count, highest end time, clean flag 1), marks the
        // writer closed, then replaces any existing final file by renaming the partial file.
        fun finish(): File {
            synchronized(lock) {
                ensureOpen()
                FileOutputStream(partialFile, true).use { outputStream ->
                    val bufferedOutput = BufferedOutputStream(outputStream, BUFFER_SIZE)
                    bufferedOutput.writeByte(RECORD_FOOTER)
                    bufferedOutput.writeInt(segmentCount)
                    bufferedOutput.writeLong(highestEndMs)
                    bufferedOutput.writeByte(1)
                    bufferedOutput.flush()
                }
                closed = true
            }
            // Deleting first clears the target for renameTo, whose handling of an existing target
            // varies by platform.
            if (finalFile.exists()) {
                finalFile.delete()
            }
            // If the rename fails, the writer is already closed and the partial file remains, so
            // abort is the way left to remove it.
            if (!partialFile.renameTo(finalFile)) {
                throw IllegalStateException("could not finalize pro recording")
            }
            return finalFile
        }

        // Closes the writer and deletes the partial file; after a successful finish the partial
        // file has been renamed away, so this only marks the writer closed.
        fun abort() {
            synchronized(lock) {
                closed = true
            }
            if (partialFile.exists()) {
                partialFile.delete()
            }
        }

        // Closing without finish discards the recording, so a use block around the writer deletes
        // it on any exception thrown before finish.
        override fun close() {
            abort()
        }

        private fun ensureOpen() {
            if (closed) {
                throw IllegalStateException("writer already closed")
            }
        }
    }

    /**
     * Generates a random 16-byte salt, wrap nonce and 32-byte data key, then wraps the key under a
     * PBKDF2 key derived from the password. It overwrites output.partialFile with the header
     * before handing the key to a new writer.
     */
    fun createWriter(
        output: ProEncryptedOutput,
        passwordChars: CharArray,
        settings: ProSettings
    ): ProEncryptedFileWriter {
        val salt = ByteArray(16).also(secureRandom::nextBytes)
        val wrapNonce = ByteArray(GCM_NONCE_LENGTH).also(secureRandom::nextBytes)
        val dekBytes = ByteArray(DEK_LENGTH_BYTES).also(secureRandom::nextBytes)
        // The spec gets its own copy so the raw key bytes can be zeroed once they are wrapped.
        val dataKey = SecretKeySpec(dekBytes.copyOf(), "AES")
        val wrappedDek = encryptSmallBlock(
            plaintext = dekBytes,
            key = deriveKey(passwordChars, salt, DEFAULT_PBKDF2_ITERATIONS),
            nonce = wrapNonce
        )
        dekBytes.fill(0)

        FileOutputStream(output.partialFile, false).use { outputStream ->
            val bufferedOutput = BufferedOutputStream(outputStream, BUFFER_SIZE)
            bufferedOutput.writeBytes(MAGIC)
            bufferedOutput.writeByte(FORMAT_VERSION)
            bufferedOutput.writeByte(DATA_AES_GCM)
            bufferedOutput.writeByte(KDF_PBKDF2_SHA256)
            bufferedOutput.writeByte(WRAP_AES_GCM)
            // Stored as one byte, so the setting is clamped to 1..20; for example, 30 is written
            // as 20.
            bufferedOutput.writeByte(settings.segmentDurationSeconds.coerceIn(1, 20))
            bufferedOutput.writeByte(if (settings.strictVerification) 1 else 0)
            bufferedOutput.writeByte(salt.size)
            bufferedOutput.writeBytes(salt)
            bufferedOutput.writeInt(DEFAULT_PBKDF2_ITERATIONS)
            bufferedOutput.writeByte(wrapNonce.size)
            bufferedOutput.writeBytes(wrapNonce)
            // The wrapped key is 48 bytes here and its length takes two bytes; with a 16-byte salt
            // and a 12-byte nonce the whole header comes to 94 bytes.
            bufferedOutput.writeShort(wrappedDek.size)
            bufferedOutput.writeBytes(wrappedDek)
            bufferedOutput.flush()
        }

        return ProEncryptedFileWriter(
            partialFile = output.partialFile,
            finalFile = output.finalFile,
            dataKey = dataKey
        )
    }

    /**
     * Parses the whole file, derives the password key again from the stored salt and iteration
     * count, and unwraps the data key; with a wrong password the GCM tag check in doFinal fails
     * with AEADBadTagException.
     */
    fun open(file: File, passwordChars: CharArray): OpenedContainer {
        val parsed = parse(file)
        val derivedKey = deriveKey(passwordChars, parsed.header.salt, parsed.header.kdfIterations)
        val dekBytes = decryptSmallBlock(
            ciphertext = parsed.header.wrappedDek,
            key = derivedKey,
            nonce = parsed.header.wrapNonce
        )
        // Copy into the spec, then zero the working array.
        val dataKey = SecretKeySpec(dekBytes.copyOf(), "AES")
        dekBytes.fill(0)
        return OpenedContainer(parsed = parsed, dataKey = dataKey)
    }

    /**
     * Checks the magic, version and algorithm IDs, reads the header, then walks the records and
     * computes each ciphertext's absolute offset without reading the ciphertext. It stops at end
     * of file or at the first footer, ignoring anything after it. A file cut off inside a field or
     * a ciphertext throws.
     */
    fun parse(file: File): ParsedContainer {
        FileInputStream(file).use { inputStream ->
            val bufferedInput = BufferedInputStream(inputStream, BUFFER_SIZE)
            val magic = ByteArray(MAGIC.size)
            bufferedInput.readFully(magic)
            if (!magic.contentEquals(MAGIC)) {
                throw IllegalStateException("invalid pro container")
            }

            val version = bufferedInput.readUnsignedByte()
            if (version != FORMAT_VERSION) {
                throw IllegalStateException("unsupported pro container version")
            }
            val dataAlgorithm = bufferedInput.readUnsignedByte()
            val kdfAlgorithm = bufferedInput.readUnsignedByte()
            val wrapAlgorithm = bufferedInput.readUnsignedByte()
            if (
                dataAlgorithm != DATA_AES_GCM ||
                kdfAlgorithm != KDF_PBKDF2_SHA256 ||
                wrapAlgorithm != WRAP_AES_GCM
            ) {
                throw IllegalStateException("unsupported pro crypto algorithms")
            }

            val defaultSegmentSeconds = bufferedInput.readUnsignedByte()
            // Any value other than 1 reads as false.
            val strictVerificationDefault = bufferedInput.readUnsignedByte() == 1
            val saltLength = bufferedInput.readUnsignedByte()
            val salt = ByteArray(saltLength).also { bufferedInput.readFully(it) }
            val iterations = bufferedInput.readInt()
            val wrapNonceLength = bufferedInput.readUnsignedByte()
            val wrapNonce = ByteArray(wrapNonceLength).also { bufferedInput.readFully(it) }
            val wrappedDekLength = bufferedInput.readUnsignedShort()
            val wrappedDek = ByteArray(wrappedDekLength).also { bufferedInput.readFully(it) }
            val header = ContainerHeader(
                version = version,
                kdfIterations = iterations,
                salt = salt,
                wrapNonce = wrapNonce,
                wrappedDek = wrappedDek,
                defaultSegmentSeconds = defaultSegmentSeconds,
                strictVerificationDefault = strictVerificationDefault
            )

            val segments = mutableListOf<SegmentInfo>()
            // Byte offset of the first record, right after the header
            var currentOffset = MAGIC.size.toLong() + 1 + 3 + 2 + 1 + saltLength + 4 + 1 + wrapNonceLength +
                2 + wrappedDekLength
            var foundFooter = false
            while (true) {
                // A plain read rather than readUnsignedByte, so end of file here is a normal stop
                // and a file with no footer still yields its complete records.
                val recordType = bufferedInput.read()
                if (recordType < 0) {
                    break
                }
                when (recordType) {
                    RECORD_SEGMENT -> {
                        val index = bufferedInput.readInt()
                        val startOffsetMs = bufferedInput.readLong()
                        val durationMs = bufferedInput.readInt()
                        val nonceLength = bufferedInput.readUnsignedByte()
                        val nonce = ByteArray(nonceLength).also { bufferedInput.readFully(it) }
                        val ciphertextLength = bufferedInput.readLong()
                        // Same 38-byte arithmetic as appendSegment, counted from the record's
                        // first byte.
                        val ciphertextOffset = currentOffset + 1 + 4 + 8 + 4 + 1 + nonce.size + 8
                        // Ciphertext is skipped, not read, so parsing cost does not grow with
                        // segment size.
                        bufferedInput.skipFully(ciphertextLength)
                        segments += SegmentInfo(
                            index = index,
                            startOffsetMs = startOffsetMs,
                            durationMs = durationMs,
                            nonce = nonce,
                            ciphertextLength = ciphertextLength,
                            ciphertextOffset = ciphertextOffset
                        )
                        // A record starting at 94 with a 12-byte nonce has its ciphertext at 132;
                        // with 1016 bytes of ciphertext, the next record starts at 1148.
                        currentOffset = ciphertextOffset + ciphertextLength
                    }
                    RECORD_FOOTER -> {
                        // Count and end time are read only to consume them; only the flag byte
                        // decides hasCleanFooter.
                        bufferedInput.readInt()
                        bufferedInput.readLong()
                        foundFooter = bufferedInput.readUnsignedByte() == 1
                        break
                    }
                    else -> throw IllegalStateException("unknown pro container record")
                }
            }

            return ParsedContainer(
                header = header,
                segments = segments,
                hasCleanFooter = foundFooter
            )
        }
    }

    /**
     * Seeks to the segment's ciphertext and caps reading at its length, so the cipher sees the tag
     * as the last bytes, then streams plaintext to output; output is flushed but never closed.
     */
    fun decryptSegment(
        file: File,
        segment: SegmentInfo,
        dataKey: SecretKeySpec,
        output: OutputStream
    ) {
        FileInputStream(file).use { inputStream ->
            inputStream.skipFully(segment.ciphertextOffset)
            // LimitedInputStream keeps InputStream's empty close, so closing this chain leaves the
            // FileInputStream to the outer use.
            LimitedInputStream(inputStream, segment.ciphertextLength).use { limitedInput ->
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(
                        Cipher.DECRYPT_MODE,
                        dataKey,
                        GCMParameterSpec(GCM_TAG_LENGTH_BITS, segment.nonce)
                    )
                }
                CipherInputStream(limitedInput, cipher).use { decryptedInput ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val count = decryptedInput.read(buffer)
                        if (count <= 0) {
                            break
                        }
                        output.write(buffer, 0, count)
                    }
                    output.flush()
                }
            }
        }
    }

    /**
     * Hashes the source and the plaintext decrypted back from the file with SHA-256 and throws if
     * they differ, so the bytes on disk are what gets checked.
     */
    internal fun verifySegmentRoundTrip(
        file: File,
        segment: SegmentInfo,
        dataKey: SecretKeySpec,
        sourceFile: File
    ) {
        val sourceSha256 = sha256OfFile(sourceFile)
        val outputDigest = MessageDigest.getInstance("SHA-256")
        decryptSegment(
            file = file,
            segment = segment,
            dataKey = dataKey,
            output = DigestOutputStream(outputDigest)
        )
        val decryptedSha256 = outputDigest.digest()
        if (!sourceSha256.contentEquals(decryptedSha256)) {
            throw IllegalStateException("strict verification failed")
        }
    }

    /**
     * PBKDF2 with HMAC-SHA256 yields 256 bits, which serve as the AES key that wraps the data key.
     */
    private fun deriveKey(
        passwordChars: CharArray,
        salt: ByteArray,
        iterations: Int
    ): SecretKeySpec {
        val keySpec = PBEKeySpec(passwordChars, salt, iterations, 256)
        val encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).encoded
        // Clears the spec's own copy of the password; the caller's passwordChars array is left as
        // is.
        keySpec.clearPassword()
        val encodedKey = encoded.copyOf()
        encoded.fill(0)
        return SecretKeySpec(encodedKey, "AES")
    }

    /**
     * One-shot AES-GCM over a small array; the result is the ciphertext with the 16-byte tag
     * appended.
     */
    private fun encryptSmallBlock(
        plaintext: ByteArray,
        key: SecretKeySpec,
        nonce: ByteArray
    ): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, nonce))
        }
        return cipher.doFinal(plaintext)
    }

    /**
     * doFinal checks the tag over the whole array and throws rather than return plaintext when it
     * does not match.
     */
    private fun decryptSmallBlock(
        ciphertext: ByteArray,
        key: SecretKeySpec,
        nonce: ByteArray
    ): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH_BITS, nonce))
        }
        return cipher.doFinal(ciphertext)
    }

    /**
     * Streams the file through SHA-256 in buffer-sized chunks, so memory use stays fixed whatever
     * the file size.
     */
    private fun sha256OfFile(file: File): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { inputStream ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val count = inputStream.read(buffer)
                if (count <= 0) {
                    break
                }
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest()
    }

    /**
     * Unlike read, this throws at end of file, so every fixed-size field must be present in full.
     */
    private fun java.io.InputStream.readUnsignedByte(): Int {
        val value = read()
        if (value < 0) {
            throw IllegalStateException("unexpected end of file")
        }
        return value
    }

    /**
     * Big-endian: the bytes 01 02 give 258.
     */
    private fun java.io.InputStream.readUnsignedShort(): Int {
        return (readUnsignedByte() shl 8) or readUnsignedByte()
    }

    /**
     * Big-endian; a value with the top bit set comes back negative, e.g. FF FF FF FF reads as -1.
     */
    private fun java.io.InputStream.readInt(): Int {
        return (readUnsignedByte() shl 24) or
            (readUnsignedByte() shl 16) or
            (readUnsignedByte() shl 8) or
            readUnsignedByte()
    }

    private fun java.io.InputStream.readLong(): Long {
        var value = 0L
        repeat(8) {
            value = (value shl 8) or readUnsignedByte().toLong()
        }
        return value
    }

    /**
     * Keeps only the low 8 bits, so 300 is written as 44.
     */
    private fun OutputStream.writeByte(value: Int) {
        write(value and 0xFF)
    }

    /**
     * Writes the low 16 bits, high byte first; any higher bits are dropped.
     */
    private fun OutputStream.writeShort(value: Int) {
        writeByte(value ushr 8)
        writeByte(value)
    }

    private fun OutputStream.writeInt(value: Int) {
        writeByte(value ushr 24)
        writeByte(value ushr 16)
        writeByte(value ushr 8)
        writeByte(value)
    }

    /**
     * Writes from the most significant byte down, so readLong, which shifts left as it reads,
     * rebuilds the same value.
     */
    private fun OutputStream.writeLong(value: Long) {
        for (shift in 56 downTo 0 step 8) {
            writeByte((value ushr shift).toInt())
        }
    }

    private fun OutputStream.writeBytes(bytes: ByteArray) {
        write(bytes)
    }

    /**
     * Loops because a single read may return fewer bytes than asked; throws if the stream ends
     * first.
     */
    private fun java.io.InputStream.readFully(buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val count = read(buffer, offset, buffer.size - offset)
            if (count < 0) {
                throw IllegalStateException("unexpected end of file")
            }
            offset += count
        }
    }

    /**
     * skip may return 0 before end of file. Reading one byte tells a stall apart from a real end
     * and still makes progress. skip may also pass the end of a file without error, so the last
     * byte is always read.
     */
    private fun java.io.InputStream.skipFully(length: Long) {
        var remaining = length
        while (remaining > 0L) {
            // For length 5 this asks skip for up to 4, leaving at least the fifth byte to a real
            // read.
            val skipped = if (remaining > 1L) skip(remaining - 1) else 0L
            if (skipped <= 0L) {
                if (read() < 0) {
                    throw IllegalStateException("unexpected end of file")
                }
                remaining--
            } else {
                remaining -= skipped
            }
        }
    }

    /**
     * Feeds every byte to the digest and keeps nothing, so verification can hash plaintext without
     * storing it.
     */
    private class DigestOutputStream(
        private val digest: MessageDigest
    ) : OutputStream() {
        override fun write(b: Int) {
            digest.update(b.toByte())
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            digest.update(b, off, len)
        }
    }

    /**
     * Reports end of stream after remaining bytes, so the cipher stream stops at this segment's
     * tag instead of reading into the next record.
     */
    private class LimitedInputStream(
        private val delegate: java.io.InputStream,
        private var remaining: Long
    ) : java.io.InputStream() {
        override fun read(): Int {
            if (remaining <= 0L) {
                return -1
            }
            val next = delegate.read()
            if (next >= 0) {
                remaining--
            }
            return next
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (remaining <= 0L) {
                return -1
            }
            // With remaining 10 and a 65536-byte request, at most 10 bytes are read.
            val readLength = minOf(length.toLong(), remaining).toInt()
            val count = delegate.read(buffer, offset, readLength)
            // Only positive counts reduce remaining; a -1 from the delegate is passed through
            // unchanged.
            if (count > 0) {
                remaining -= count.toLong()
            }
            return count
        }
    }
}
