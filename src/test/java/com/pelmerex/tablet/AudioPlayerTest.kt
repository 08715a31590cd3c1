/*
 * Checks AudioPlayer's channel against a loopback host. Each frame, even one of an unknown type,
 * is acknowledged with byte 1, its PCM reaches the file named by SPAN_AAUDIO_OUT, and a bad header
 * makes the player drop the connection and dial again.
 */
package com.pelmerex.tablet

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    /**
     * Header: payload length in 4 little-endian bytes, the type, then a flag byte of 0.
     */
    private fun chunk(kind: Int, payload: ByteArray) = le(payload.size.toLong(), 4) + byteArrayOf(kind.toByte(), 0) + payload

    @Test
    fun everyFrameIsAcknowledgedAndABadHeaderReconnects() {
        val player = AudioPlayer()
        LoopbackMac(AudioPlayer.AUDIO_PORT).use { mac ->
            player.startChannel()
            val input = mac.accept().socket.getInputStream()
            val pcm = byteArrayOf(9, 8, 7, 6)
            mac.socket.getOutputStream().write(chunk(12, le(48_000, 4) + byteArrayOf(2, 1) + pcm) + chunk(99, byteArrayOf(1, 2, 3)))
            assertEquals(listOf(1, 1), listOf(input.read(), input.read()))
            assertEquals(pcm.toList(), File(System.getenv("SPAN_AAUDIO_OUT")!!).readBytes().takeLast(4))
            // A flag byte of 1 makes the header bad.
            mac.socket.getOutputStream().write(le(0, 4) + byteArrayOf(12, 1))
            assertEquals(-1, input.read())
            mac.accept()
            player.stop()
        }
    }
}
