/*
 * Pins FrameCodec's wire format with exact bytes and its refusals with their messages. It covers
 * the viewer hello layout, frame splitting by pull, host-hello version and codec checks with their
 * defaults, the avcC conversion, payload checks for audio, video and stills, and the name clamp.
 * Inputs are built with le(), hostHello() and field() from LoopbackMac.kt.
 */
package com.pelmerex.tablet

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class FrameCodecTest {
    @Test
    fun viewerHelloCarriesTheDeviceFields() {
        val caps = DeviceCaps(
            2560, 1600, 1, 320, 276, listOf(120.0, 59.94),
            listOf(DecoderCap(2, true, true, VideoLimit(2560, 1600, 120), VideoLimit(1600, 2560, 60))),
            wideColor = true, hdr10 = false, sdk = 34, manufacturer = "Acme", model = "Tab",
        )
        // Any change to the order, width or value of a hello field changes this hex and fails the
        // test.
        assertEquals(
            "450000000100" + "0200" + "000a" + "4006" + "03" + "546162" +
                "010900" + "000a" + "4006" + "01" + "4001" + "1401" +
                "020400" + "e02e" + "6a17" +
                "030e00" + "0203" + "000a" + "4006" + "7800" + "4006" + "000a" + "3c00" +
                "040100" + "01" +
                "050b00" + "2200" + "0441636d65" + "03546162" +
                "060200" + "0100",
            bytesToHex(FrameCodec.helloViewer(2560, 1600, "Tab", caps)),
        )
    }

    @Test
    fun pullWaitsForWholeFramesAndRefusesBadHeaders() {
        // Two frames back to back. The second has a type FrameCodec has no name for, and pull
        // still returns it.
        val two = FrameCodec.ping() + FrameCodec.frame(99, byteArrayOf(7, 8))
        val first = FrameCodec.pull(two, 0)!!
        val unknown = FrameCodec.pull(two, first.consumed)!!
        assertEquals(99, unknown.type)
        assertArrayEquals(byteArrayOf(7, 8), unknown.payload)
        // A frame one byte short and a header one byte short both give null, not an error.
        assertNull(FrameCodec.pull(two.copyOf(two.size - 1), first.consumed))
        assertNull(FrameCodec.pull(two.copyOf(5), 0))
        // A length one over MAX_PAYLOAD is refused from the header alone, before any payload
        // arrives.
        val tooLarge = le(FrameCodec.MAX_PAYLOAD + 1L, 4) + byteArrayOf(5, 0)
        assertEquals("Frame is too large.", assertThrows(FrameCodec.BadFrame::class.java) { FrameCodec.pull(tooLarge, 0) }.message)
        // A nonzero byte after the type is refused.
        val flagged = FrameCodec.ping().also { it[5] = 1 }
        assertThrows(FrameCodec.BadFrame::class.java) { FrameCodec.pull(flagged, 0) }
    }

    @Test
    fun hostHelloRefusesWithItsSentenceAndHasDefaults() {
        fun refusal(payload: ByteArray) = assertThrows(FrameCodec.BadFrame::class.java) { FrameCodec.hostHello(payload) }.message
        // Version 0 is below the oldest protocol this app accepts.
        assertEquals("Mac-droid on the Mac is too old for this app. Update Mac-droid on the Mac.", refusal(hostHello(1, version = 0)))
        assertEquals(
            "Mac-droid on the Mac is newer than this app. Update Mac-droid on this device.",
            refusal(hostHello(1, field(FrameCodec.FIELD_REQUIRES, le(3, 2)))),
        )
        // An unsupported codec value is refused with its own sentence.
        assertEquals("The Mac offered a picture format this device can't show.", refusal(hostHello(5)))
        // With no optional fields, the rate cap is 0 and the gamut is Display P3.
        val plain = FrameCodec.hostHello(hostHello(3))
        assertEquals(listOf(1920, 1080, 60, 3, 0, FrameCodec.GAMUT_DISPLAY_P3),
            listOf(plain.width, plain.height, plain.preferredFps, plain.codec, plain.streamedRateCap, plain.gamut))
        // Explicit fields override both defaults.
        val full = FrameCodec.hostHello(hostHello(1, field(FrameCodec.FIELD_STREAM_RATE, le(60, 2)), field(FrameCodec.FIELD_GAMUT, byteArrayOf(1))))
        assertEquals(60 to FrameCodec.GAMUT_SRGB, full.streamedRateCap to full.gamut)
    }

    @Test
    fun avccToAnnexB() {
        val (sps, pps) = FrameCodec.avccToAnnexB(hexToBytes("0164001fffe100046764001f01000268ee"))!!
        assertEquals("000000016764001f", bytesToHex(sps))
        assertEquals("0000000168ee", bytesToHex(pps))
        // Input already in start-code form comes back unchanged, with an empty second part.
        val annexB = hexToBytes("000000016764001f0000000168ee")
        val (same, none) = FrameCodec.avccToAnnexB(annexB)!!
        assertArrayEquals(annexB, same)
        assertEquals(0, none.size)
        // A truncated config gives null.
        assertNull(FrameCodec.avccToAnnexB(hexToBytes("0164001fffe100096764001f")))
    }

    @Test
    fun framePayloadsAreChecked() {
        val pcm = byteArrayOf(1, 2, 3, 4)
        val audio = FrameCodec.audioChunk(le(48_000, 4) + byteArrayOf(2, 1) + pcm)
        assertEquals(listOf(48_000, 2), listOf(audio.sampleRate, audio.channels))
        assertArrayEquals(pcm, audio.pcm)
        // The same chunk with two bytes of PCM instead of four is refused.
        assertThrows(FrameCodec.BadFrame::class.java) { FrameCodec.audioChunk(le(48_000, 4) + byteArrayOf(2, 1, 1, 2)) }
        // An 8-byte pts, then a flag byte where 1 marks a keyframe and 2 is refused.
        val video = FrameCodec.video(le(1000, 8) + byteArrayOf(1, 9))
        assertEquals(1000L to true, video.ptsMicros to video.keyframe)
        assertThrows(FrameCodec.BadFrame::class.java) { FrameCodec.video(le(1000, 8) + byteArrayOf(2, 9)) }
        assertThrows(FrameCodec.BadFrame::class.java) { FrameCodec.stillRgb(le(2, 2) + le(2, 2) + byteArrayOf(1) + le(15, 4) + byteArrayOf(0)) }
    }

    @Test
    fun clampNameKeeps64Utf8Bytes() {
        // Each € is 3 UTF-8 bytes, so 64 bytes hold 21 of them (63 bytes) and the 22nd would
        // overflow.
        assertEquals("€".repeat(21), FrameCodec.clampName("€".repeat(64)))
        // A blank name falls back to "Tablet".
        assertEquals("Tablet", FrameCodec.clampName("  "))
    }
}
