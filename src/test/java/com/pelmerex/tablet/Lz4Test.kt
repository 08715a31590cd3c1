/*
 * Checks Lz4.decompress against the LZ4 block format. It covers an overlapping match that copies
 * bytes it has only just written, and blocks it must refuse with false.
 */
package com.pelmerex.tablet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class Lz4Test {
    private fun run(block: ByteArray, size: Int): String? {
        val out = ByteArray(size)
        return if (Lz4.decompress(block, 0, block.size, out, size)) String(out) else null
    }

    /**
     * Token 0x23 splits into 2 literals and a match length of 3+4=7. Each copied byte is read 2
     * back, so the copy keeps repeating "ab" until 9 bytes exist.
     */
    @Test
    fun overlappingMatchRepeatsTheLastBytes() {
        // "ab", then a match of 7 at offset 2.
        assertEquals("ababababa", run(byteArrayOf(0x23, 'a'.code.toByte(), 'b'.code.toByte(), 2, 0), 9))
    }

    @Test
    fun badOffsetsAndShortOutputAreRefused() {
        // Token 0x12 means one literal and a match of 2+4=6, filling the 7 bytes asked for. Offset
        // 0 here, and offset 2 on the next line with only one byte written, both point outside the
        // output.
        assertEquals(null, run(byteArrayOf(0x12, 'a'.code.toByte(), 0, 0), 7))
        assertEquals(null, run(byteArrayOf(0x12, 'a'.code.toByte(), 2, 0), 7))
        // Token 0x30 carries three literals and no match, so the block yields 3 of the 4 bytes
        // asked for.
        assertFalse(Lz4.decompress(byteArrayOf(0x30, 1, 2, 3), 0, 4, ByteArray(4), 4))
    }
}
