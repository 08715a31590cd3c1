/*
 * Robolectric tests of StreamEngine run through SpanHub. Before each test, 64 KiB pass-through
 * decoders, caps, a device name and a listener are put on SpanHub. The listener turns every
 * callback into a text line in events and keeps the still bitmap apart. SpanHub.ensure then starts
 * the engine, the phase is recorded, and a LoopbackMac accepts the engine's connection. Each test
 * sends Mac frames and checks the replies and the events.
 */
package com.pelmerex.tablet

import android.graphics.Bitmap
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class StreamEngineTest {
    private val events = ArrayList<String>()
    private var still: Bitmap? = null
    /**
     * The hello these tests expect carries 1920x1080, not the 1081x1921 screen given here.
     */
    private val caps = DeviceCaps.unknown.copy(screenWidth = 1081, screenHeight = 1921, manufacturer = "Acme", model = "Tab")
    private lateinit var before: StreamEngine.Phase
    private lateinit var mac: LoopbackMac

    @Before
    fun connect() {
        // 64 * 1024 gives decoder buffers of 65,536 bytes, the limit that
        // aFrameLargerThanTheDecoderTakesFails exceeds.
        RunApp.addDecoders(64 * 1024)
        SpanHub.caps = caps
        SpanHub.deviceName = "Test tab"
        SpanHub.listener = object : StreamEngine.Listener {
            // trim drops the trailing space when detail is empty, so an event reads exactly "phase
            // Playing".
            override fun onPhase(phase: StreamEngine.Phase, detail: String) { events += "phase $phase $detail".trim() }
            override fun onCodec(codec: Int) { events += "codec $codec" }
            override fun onVideoSize(width: Int, height: Int) { events += "size ${width}x$height" }
            override fun onStillFrame(bitmap: Bitmap?) { still = bitmap }
            override fun onDeviceSync(brightness: Float?, volume: Float?, muted: Boolean) { events += "sync $brightness $volume $muted" }
            override fun onStreamRate(fps: Int) { events += "rate $fps" }
            override fun onGamut(gamut: Int) { events += "gamut $gamut" }
        }
        SpanHub.ensure()
        // Captured after the engine starts but before the Mac accepts, when the phase is expected
        // to be Waiting.
        before = SpanHub.lastPhase
        mac = LoopbackMac().accept()
    }

    @After
    fun stop() {
        SpanHub.engine.stop()
        mac.close()
    }

    /**
     * The pts in 8 bytes, one key byte, then size zero bytes, 8 by default.
     */
    private fun video(pts: Long, key: Int, size: Int = 8) = le(pts, 8) + byteArrayOf(key.toByte()) + ByteArray(size)

    @Test
    fun helloCarriesTheCapsAndTheNameThenStarting() {
        // frame adds the header to the received payload so that the whole HELLO_VIEWER frame can
        // be compared byte for byte.
        assertArrayEquals(FrameCodec.helloViewer(1920, 1080, "Test tab", caps), FrameCodec.frame(FrameCodec.HELLO_VIEWER, mac.next(FrameCodec.HELLO_VIEWER)))
        assertEquals(StreamEngine.Phase.Waiting, before)
        until { "phase Starting The Mac is creating the Mac-droid display." in events }
    }

    @Test
    fun hostHelloIsReported() {
        // A hello with a stream-rate field of 60 and a gamut field of 1 must reach the listener as
        // codec, video size, rate and gamut events.
        mac.send(FrameCodec.HELLO_HOST, hostHello(1, field(FrameCodec.FIELD_STREAM_RATE, le(60, 2)), field(FrameCodec.FIELD_GAMUT, byteArrayOf(1))))
        until { events.containsAll(listOf("codec 1", "size 1920x1080", "rate 60", "gamut 1")) }
    }

    @Test
    fun videoIsDecodedAndEachFrameAcknowledged() {
        mac.send(FrameCodec.HELLO_HOST, hostHello(FrameCodec.CODEC_H264))
        mac.send(FrameCodec.CODEC_CONFIG, hexToBytes("0164001fffe100046764001f01000268ee"))
        mac.send(FrameCodec.VIDEO, video(1000, 1))
        mac.send(FrameCodec.VIDEO, video(2000, 0))
        // After the config and two frames, the engine must send DECODER_STATUS {1, 1}, then
        // KEYFRAME, then one FRAME_ACK per VIDEO frame in the order the frames were sent.
        assertArrayEquals(byteArrayOf(1, 1), mac.next(FrameCodec.DECODER_STATUS))
        mac.next(FrameCodec.KEYFRAME)
        // A FRAME_ACK payload starts with the 8-byte pts of the frame it answers.
        assertEquals(1000L, FrameCodec.read64(mac.next(FrameCodec.FRAME_ACK), 0))
        assertEquals(2000L, FrameCodec.read64(mac.next(FrameCodec.FRAME_ACK), 0))
        until { "phase Playing" in events }
    }

    @Test
    fun stillIsDecompressedIntoABitmap() {
        val rgba = hexToBytes("112233ff445566ff778899ffaabbccff")
        // Width 2 and height 2, a byte 1, and the unpacked length 16, followed by an LZ4 block.
        // Token 0xF0 means 15 literals plus the extra length byte 1, which is 16, matching the
        // 2*2*4 RGBA bytes.
        mac.send(FrameCodec.STILL_RGB, le(2, 2) + le(2, 2) + byteArrayOf(1) + le(16, 4) + byteArrayOf(0xF0.toByte(), 1) + rgba)
        until { still != null }
        // Each RGBA quad becomes an ARGB int, so 11 22 33 ff gives 0xFF112233, and the fourth quad
        // is pixel (1,1).
        assertEquals(listOf(0xFF112233.toInt(), 0xFFAABBCC.toInt()), listOf(still!!.getPixel(0, 0), still!!.getPixel(1, 1)))
        assertTrue("phase Playing" in events)
        // RENDER_MODE 0 must clear the still, which the listener receives as null.
        mac.send(FrameCodec.RENDER_MODE, byteArrayOf(0))
        until { still == null }
    }

    @Test
    fun soundSyncProbesAndPingsAreAnswered() {
        val pcm = byteArrayOf(1, 2, 3, 4)
        mac.send(FrameCodec.AUDIO, le(48_000, 4) + byteArrayOf(2, 1) + pcm)
        // The bytes 50, -1 and 1 are expected to arrive as brightness 0.5, no volume, and muted.
        mac.send(FrameCodec.DEVICE_SYNC, byteArrayOf(50, -1, 1))
        // Id 7 in four bytes plus 60 padding bytes makes a 64-byte payload. The ack must echo the
        // id and that byte count.
        mac.send(FrameCodec.LINK_PROBE, le(7, 4) + ByteArray(60))
        mac.send(FrameCodec.PING)
        val ack = mac.next(FrameCodec.LINK_PROBE_ACK)
        assertEquals(7 to 64, FrameCodec.read32(ack, 0) to FrameCodec.read32(ack, 4))
        mac.next(FrameCodec.PING)
        until { "sync 0.5 null true" in events }
        // The file named by SPAN_AAUDIO_OUT must end with the PCM bytes just sent. The test throws
        // if the variable is unset.
        assertTrue(File(System.getenv("SPAN_AAUDIO_OUT")!!).readBytes().takeLast(4) == pcm.toList())
    }

    @Test
    fun aHelloThatNeedsANewerAppFails() {
        // A REQUIRES field of 3 must make the engine send BYE and fail with the update message.
        mac.send(FrameCodec.HELLO_HOST, hostHello(1, field(FrameCodec.FIELD_REQUIRES, le(3, 2))))
        mac.next(FrameCodec.BYE)
        until { "phase Failed Mac-droid on the Mac is newer than this app. Update Mac-droid on this device." in events }
    }

    @Test
    fun aFrameLargerThanTheDecoderTakesFails() {
        mac.send(FrameCodec.HELLO_HOST, hostHello(FrameCodec.CODEC_HEVC_P3))
        mac.send(FrameCodec.CODEC_CONFIG, ByteArray(8))
        // 65 * 1024 zero bytes plus the 9 header bytes make 66,569 bytes, more than the
        // 65,536-byte input buffer.
        mac.send(FrameCodec.VIDEO, video(1000, 1, 65 * 1024))
        mac.next(FrameCodec.BYE)
        until { "phase Failed A frame was larger than the decoder accepts." in events }
    }

    @Test
    fun aConfigThatNoDecoderTakesFails() {
        // An HEVC decoder whose configure throws. Its 64-byte buffers never matter, because the
        // test expects the engine to reach this decoder and fail while configuring it.
        ShadowMediaCodec.addDecoder("video/hevc", ShadowMediaCodec.CodecConfig(64, 64, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {}
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) = throw IllegalStateException()
        }))
        mac.send(FrameCodec.HELLO_HOST, hostHello(FrameCodec.CODEC_HEVC_8BIT))
        mac.send(FrameCodec.CODEC_CONFIG, ByteArray(8))
        // A failed configuration is expected to be reported as DECODER_STATUS {4, 0}.
        assertArrayEquals(byteArrayOf(4, 0), mac.next(FrameCodec.DECODER_STATUS))
        until { "phase Failed This device couldn't decode the picture." in events }
    }

    @Test
    fun byeEndsTheConnectionAndTheEngineConnectsAgain() {
        mac.next(FrameCodec.HELLO_VIEWER)
        // A BYE from the Mac must return the engine to Waiting. The engine then connects again,
        // seen as a fresh HELLO_VIEWER.
        mac.send(FrameCodec.BYE)
        until { "phase Waiting Waiting for your Mac. Plug in the cable, then click Extend display in Mac-droid on the Mac." in events }
        mac.accept().next(FrameCodec.HELLO_VIEWER)
    }
}
