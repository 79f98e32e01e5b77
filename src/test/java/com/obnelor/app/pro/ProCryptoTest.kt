/*
 * JUnit tests of the pro container: a writer appends encrypted segments to a partial file, open
 * reads the header and segment list and unwraps the data key from the password, and decryptSegment
 * restores each segment. Strict verification and parse must throw IllegalStateException with a
 * message naming the fault. Most checks start from unfinished, a container whose writer was never
 * finished.
 */
package com.obnelor.app.pro

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File

class ProCryptoTest {
    /**
     * The rule must target the getter so JUnit finds it; each test gets a fresh folder that is
     * removed afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val password = "pro secret".toCharArray()
    /**
     * Different lengths and fill bytes mean a swapped or cut segment cannot decrypt to the
     * expected bytes.
     */
    private val segments = listOf(ByteArray(1500) { 3 }, ByteArray(700) { 4 })

    // Header size with a 16-byte salt, 12-byte nonce and 48-byte wrapped key.
    private val firstRecord = 94

    private fun source(bytes: ByteArray) = folder.newFile().apply { writeBytes(bytes) }

    /**
     * Without finish the partial file is returned as it stands, so it lacks a clean footer yet
     * must still list both segments; segment 0 starts at 0 and segment 1 at 1000.
     */
    private fun unfinished(): File {
        val output = ProEncryptedOutput(File(folder.root, "rec.part"), File(folder.root, "rec"))
        val writer = ProCrypto.createWriter(output, password, ProSettings(30, false))
        segments.forEachIndexed { index, bytes ->
            writer.appendSegment(source(bytes), ProCrypto.SegmentAppendMetadata(index, index * 1000L, 1000), false)
        }
        return output.partialFile
    }

    /**
     * Writes the damaged bytes to a new file and returns the message parse throws; any other
     * outcome fails the test.
     */
    private fun failure(bytes: ByteArray): String? {
        val file = folder.newFile().apply { writeBytes(bytes) }
        return assertThrows(IllegalStateException::class.java) { ProCrypto.parse(file) }.message
    }

    @Test
    fun unfinishedContainerKeepsItsCompleteSegments() {
        val file = unfinished()
        val opened = ProCrypto.open(file, password)
        assertFalse(opened.parsed.hasCleanFooter)
        assertEquals(20, opened.parsed.header.defaultSegmentSeconds)
        assertEquals(listOf(0, 1), opened.parsed.segments.map { it.index })
        opened.parsed.segments.forEachIndexed { index, segment ->
            val plain = ByteArrayOutputStream()
            ProCrypto.decryptSegment(file, segment, opened.dataKey, plain)
            assertArrayEquals(segments[index], plain.toByteArray())
        }
    }

    @Test
    fun strictVerificationComparesTheStoredSegmentWithItsSource() {
        val file = unfinished()
        val opened = ProCrypto.open(file, password)
        val segment = opened.parsed.segments[0]
        // Segment 0 passes against its own source, but the same stored data checked against
        // segment 1's source must fail.
        ProCrypto.verifySegmentRoundTrip(file, segment, opened.dataKey, source(segments[0]))
        val other = assertThrows(IllegalStateException::class.java) {
            ProCrypto.verifySegmentRoundTrip(file, segment, opened.dataKey, source(segments[1]))
        }
        assertEquals("strict verification failed", other.message)
        assertEquals("empty segment", assertThrows(IllegalStateException::class.java) {
            ProCrypto.createWriter(ProEncryptedOutput(folder.newFile(), File(folder.root, "x")), password, ProSettings(5, true))
                .appendSegment(source(ByteArray(0)), ProCrypto.SegmentAppendMetadata(0, 0, 0), true)
        }.message)
    }

    @Test
    fun parseRejectsMalformedContainers() {
        val bytes = unfinished().readBytes()
        // Each case changes one byte or cuts the file so a single check fails; the cut keeps the
        // 94-byte header and 50 bytes of the first record.
        assertEquals("invalid pro container", failure(bytes.copyOf().also { it[0] = 0 }))
        assertEquals("unsupported pro container version", failure(bytes.copyOf().also { it[4] = 2 }))
        assertEquals("unsupported pro crypto algorithms", failure(bytes.copyOf().also { it[5] = 9 }))
        assertEquals("unknown pro container record", failure(bytes.copyOf().also { it[firstRecord] = 7 }))
        assertEquals("unexpected end of file", failure(bytes.copyOf(firstRecord + 50)))
    }
}
