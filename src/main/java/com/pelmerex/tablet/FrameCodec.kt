/*
 * Encodes and decodes the length-prefixed frames exchanged with the Mac side. Builders such as
 * helloViewer, touch and frameAck lay out a payload with the little-endian write helpers and wrap
 * it in frame. pull cuts one complete frame off a receive buffer and runs checkPayload on it,
 * which calls the public parsers hostHello, video, audioChunk and stillRgb and throws BadFrame on
 * bad input. Capability data travels as tagged fields built by field and read back by fields. The
 * object holds no state, so calls need no particular order.
 */
package com.pelmerex.tablet

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Mac-droid frame protocol. Each frame is a u32 little-endian payload length,
 * a type byte and a flags byte (always 0), followed by the payload.
 */
object FrameCodec {
    const val PORT = 47831
    /**
     * Written into every viewer hello and compared with the host's FIELD_REQUIRES value in
     * hostHello; raising it lets newer hosts that require it connect.
     */
    const val VERSION = 2

    /**
     * pull rejects any header length above this at once, before the rest of the frame has arrived.
     */
    const val MAX_PAYLOAD = 24_000_000
    const val MAX_VIDEO_INPUT = 8_000_000
    /**
     * Message type ids, carried in header byte 4 of each frame.
     */
    const val HELLO_VIEWER = 1
    const val HELLO_HOST = 2
    const val CODEC_CONFIG = 3
    const val VIDEO = 4
    const val BYE = 6
    const val PING = 5
    const val TOUCH = 7
    const val SCROLL = 8
    const val KEYFRAME = 9
    const val FRAME_ACK = 11
    const val DEVICE_SYNC = 16
    const val DEVICE_UPDATE = 17
    const val DECODER_STATUS = 18
    const val LINK_PROBE = 19
    const val LINK_PROBE_ACK = 20
    const val VIDEO_OPTIONS = 21

    /**
     * Values of the FIELD_GAMUT byte; hostHello falls back to GAMUT_DISPLAY_P3 when the field is
     * absent or empty.
     */
    const val GAMUT_DISPLAY_P3 = 0
    const val GAMUT_SRGB = 1

    /**
     * Tags for the (tag, length, value) fields written by deviceFields and helloViewer and read
     * back by fields.
     */
    const val FIELD_SCREEN = 1
    const val FIELD_REFRESH = 2
    const val FIELD_DECODERS = 3
    const val FIELD_COLOR = 4
    const val FIELD_DEVICE = 5
    const val FIELD_REQUIRES = 6
    const val FIELD_STREAM_RATE = 7
    const val FIELD_GAMUT = 8

    /**
     * hostHello accepts the range CODEC_H264..CODEC_HEVC_8BIT, so a new codec id outside that
     * range is rejected until the check is widened.
     */
    const val CODEC_H264 = 1
    const val CODEC_HEVC_P3 = 2
    const val CODEC_HEVC_HDR10 = 3
    const val CODEC_HEVC_8BIT = 4
    const val AUDIO = 12
    // Payload is a single byte, 0 or 1.
    const val RENDER_MODE = 13
    const val STILL_RGB = 10
    const val STILL_CHUNK = 14
    const val STILL_CHUNK_10 = 15

    /**
     * hostHello rejects a host whose version is below this.
     */
    const val MIN_PEER_VERSION = 1

    /**
     * consumed counts header plus payload, e.g. 16 for a 10-byte payload, so the caller knows how
     * far to advance its offset.
     */
    class Incoming(val type: Int, val payload: ByteArray, val consumed: Int)

    class BadFrame(message: String) : Exception(message)

    /**
     * Header is bytes 0–3 payload length, byte 4 type, byte 5 zero flags; the type is truncated to
     * its low 8 bits.
     */
    fun frame(type: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        val out = ByteArray(6 + payload.size)
        write32(out, 0, payload.size)
        out[4] = type.toByte()
        out[5] = 0
        payload.copyInto(out, destinationOffset = 6)
        return out
    }

    /**
     * Device fingerprint rides inside the hello as length-prefixed tagged fields
     * after the name.
     */
    fun helloViewer(width: Int, height: Int, name: String, caps: DeviceCaps? = null): ByteArray {
        // clampName keeps the name within 64 UTF-8 bytes, so its length fits the single length
        // byte at payload[6].
        val nameBytes = clampName(name).encodeToByteArray()
        // The FIELD_REQUIRES value of 1 is only sent alongside capabilities; without caps the
        // payload ends right after the name.
        val extension = if (caps != null) deviceFields(caps) + field(FIELD_REQUIRES, u16(1)) else ByteArray(0)
        val payload = ByteArray(2 + 4 + 1 + nameBytes.size + extension.size)
        // Width and height are written with write16, which keeps only the low 16 bits, unlike u16,
        // which clamps.
        write16(payload, 0, VERSION)
        write16(payload, 2, width)
        write16(payload, 4, height)
        payload[6] = nameBytes.size.toByte()
        nameBytes.copyInto(payload, 7)
        extension.copyInto(payload, 7 + nameBytes.size)
        return frame(HELLO_VIEWER, payload)
    }

    /** device capability fields, each (tag u8, len u16, value) */
    fun deviceFields(caps: DeviceCaps): ByteArray {
        var out = ByteArray(0)
        // Screen field is 9 bytes: width, height, a one-byte rotation, density and pixels per
        // inch.
        out += field(FIELD_SCREEN, u16(caps.screenWidth) + u16(caps.screenHeight) + byteArrayOf(caps.rotation.toByte()) + u16(caps.densityDpi) + u16(caps.pixelsPerInch))
        // Up to 16 rates, each stored as hundredths of a hertz, e.g. 120.0 becomes 12000; values
        // above 655.35 Hz clamp to 65535.
        out += field(FIELD_REFRESH, caps.refreshHz.take(16).fold(ByteArray(0)) { acc, hz -> acc + u16((hz * 100.0).toInt().coerceIn(0, 65535)) })
        var decoderList = ByteArray(0)
        // At most 8 decoder entries of 14 bytes each: codec id, flags (bit 0 hardware, bit 1 low
        // latency), then landscape and portrait width, height and fps.
        for (profile in caps.decoders.take(8)) {
            val flags = (if (profile.hardware) 1 else 0) or (if (profile.lowLatency) 2 else 0)
            decoderList += byteArrayOf(profile.codec.toByte(), flags.toByte()) +
                u16(profile.landscape.width) + u16(profile.landscape.height) + u16(profile.landscape.fps) +
                u16(profile.portrait.width) + u16(profile.portrait.height) + u16(profile.portrait.fps)
        }
        out += field(FIELD_DECODERS, decoderList)
        // Bit 0 means wide colour, bit 1 HDR10.
        val color = (if (caps.wideColor) 1 else 0) or (if (caps.hdr10) 2 else 0)
        out += field(FIELD_COLOR, byteArrayOf(color.toByte()))
        val manufacturer = clampName(caps.manufacturer).encodeToByteArray()
        val model = clampName(caps.model).encodeToByteArray()
        // SDK level, then manufacturer and model each behind a one-byte length.
        out += field(FIELD_DEVICE, u16(caps.sdk) + byteArrayOf(manufacturer.size.toByte()) + manufacturer + byteArrayOf(model.size.toByte()) + model)
        return out
    }

    /** sends the device capability fields again as a DEVICE_UPDATE frame */
    fun deviceUpdate(caps: DeviceCaps): ByteArray = frame(DEVICE_UPDATE, deviceFields(caps))

    fun decoderStatus(codec: Int, status: Int): ByteArray = frame(DECODER_STATUS, byteArrayOf(codec.toByte(), status.toByte()))

    /** answers a link probe with its id, byte count and receive time */
    fun linkProbeAck(id: Int, bytes: Int, receiveMicros: Int): ByteArray {
        val payload = ByteArray(12)
        write32(payload, 0, id)
        write32(payload, 4, bytes)
        write32(payload, 8, receiveMicros)
        return frame(LINK_PROBE_ACK, payload)
    }

    /**
     * The length is clamped by u16, so a value over 65535 bytes would carry a length that no
     * longer matches its bytes.
     */
    private fun field(tag: Int, value: ByteArray): ByteArray = byteArrayOf(tag.toByte()) + u16(value.size) + value
    /**
     * Clamps rather than truncates, so negative input becomes 0 and anything above 65535 becomes
     * 65535.
     */
    private fun u16(value: Int): ByteArray { val b = ByteArray(2); write16(b, 0, value.coerceIn(0, 65535)); return b }

    /** parses (tag u8, len u16, value) fields until one no longer fits in the buffer */
    fun fields(data: ByteArray, from: Int): Map<Int, ByteArray> {
        val out = mutableMapOf<Int, ByteArray>()
        var p = from
        // Needs at least the 3-byte tag and length header; a trailing partial header is ignored.
        while (p + 3 <= data.size) {
            val tag = data[p].toInt() and 0xFF
            val length = read16(data, p + 1)
            // A field whose declared length runs past the end stops parsing silently; fields
            // already read are kept.
            if (p + 3 + length > data.size) break
            // A repeated tag overwrites the earlier value.
            out[tag] = data.copyOfRange(p + 3, p + 3 + length)
            p += 3 + length
        }
        return out
    }

    fun touch(phase: Int, x: Int, y: Int): ByteArray {
        val payload = ByteArray(5)
        payload[0] = phase.toByte()
        // write16 keeps the low 16 bits, so negative coordinates go out as two's complement, e.g.
        // -1 as FF FF.
        write16(payload, 1, x)
        write16(payload, 3, y)
        return frame(TOUCH, payload)
    }

    fun scroll(dx: Int, dy: Int): ByteArray {
        val payload = ByteArray(4)
        write16(payload, 0, dx)
        write16(payload, 2, dy)
        return frame(SCROLL, payload)
    }

    fun ping(): ByteArray = frame(PING)

    fun bye(): ByteArray = frame(BYE)

    fun keyframeRequest(): ByteArray = frame(KEYFRAME)

    fun frameAck(ptsMicros: Long, rxToQueueUs: Int, queueToRenderUs: Int): ByteArray {
        val payload = ByteArray(12)
        write64(payload, 0, ptsMicros)
        // Both latency figures clamp to 0..65535 microseconds to fit their u16 slots.
        write16(payload, 8, rxToQueueUs.coerceIn(0, 65535))
        write16(payload, 10, queueToRenderUs.coerceIn(0, 65535))
        return frame(FRAME_ACK, payload)
    }

    /**
     * Converts an avcC decoder config to Annex B ("00 00 00 01" start codes) SPS and PPS.
     * A config already in Annex B comes back as is, paired with an empty array.
     */
    @Throws(IOException::class)
    fun avccToAnnexB(config: ByteArray): Pair<ByteArray, ByteArray>? {
        // Matches a three- or four-byte start code (00 00 01 or 00 00 00 01) at the head of the
        // data.
        if (config.size >= 4
            && config[0].toInt() == 0 && config[1].toInt() == 0
            && (config[2].toInt() == 1 || (config[2].toInt() == 0 && config[3].toInt() == 1))
        ) return config to ByteArray(0)
        // avcC version byte is 1; bytes 1 to 4 are not read.
        if (config.size >= 7 && config[0].toInt() == 1) {
            val startCode = byteArrayOf(0, 0, 0, 1)
            val sps = ByteArrayOutputStream()
            val pps = ByteArrayOutputStream()
            var p = 6 // SPS count sits in byte 5, the SPS entries start at byte 6
            // Only the low 5 bits hold the SPS count.
            val numSps = config[5].toInt() and 0x1F
            for (i in 0 until numSps) {
                if (p + 2 > config.size) return null
                val length = ((config[p].toInt() and 0xFF) shl 8) or (config[p + 1].toInt() and 0xFF)
                p += 2
                // A zero or overlong length makes the whole config invalid rather than skipping
                // the entry.
                if (length <= 0 || p + length > config.size) return null
                sps.write(startCode)
                sps.write(config, p, length)
                p += length
            }
            // The PPS count byte must follow the last SPS.
            if (p >= config.size) return null
            val numPps = config[p].toInt() and 0xFF
            p += 1
            for (i in 0 until numPps) {
                if (p + 2 > config.size) return null
                val length = ((config[p].toInt() and 0xFF) shl 8) or (config[p + 1].toInt() and 0xFF)
                p += 2
                if (length <= 0 || p + length > config.size) return null
                pps.write(startCode)
                pps.write(config, p, length)
                p += length
            }
            val spsBytes = sps.toByteArray(); val ppsBytes = pps.toByteArray()
            // Null unless at least one SPS and one PPS were found, so callers get both parts or
            // nothing.
            return if (spsBytes.isEmpty() || ppsBytes.isEmpty()) null else spsBytes to ppsBytes
        }
        return null
    }

    /** returns the next incoming frame, or null if the buffer doesn't hold a whole one yet */
    @Throws(BadFrame::class)
    fun pull(data: ByteArray, offset: Int): Incoming? {
        // Fewer than 6 bytes cannot hold a header; null means wait for more data.
        if (data.size - offset < 6) return null
        val length = read32(data, offset)
        // read32 returns a signed Int, so a length with the top bit set comes back negative and is
        // rejected here.
        if (length < 0 || length > MAX_PAYLOAD) throw BadFrame("Frame is too large.")
        if (data.size - offset < 6 + length) return null
        val flags = data[offset + 5]
        if (flags != 0.toByte()) throw BadFrame("Frame flags are not supported.")
        val type = data[offset + 4].toInt() and 0xFF
        val payload = data.copyOfRange(offset + 6, offset + 6 + length)
        // Runs the type's parser so a malformed frame throws here; the parsed result is discarded.
        checkPayload(type, payload)
        return Incoming(type, payload, 6 + length)
    }

    @Throws(BadFrame::class)
    fun hostHello(payload: ByteArray): HostHello {
        // Base layout is version, width, height (u16 each), then preferred fps and codec bytes;
        // extension fields start at byte 8.
        if (payload.size < 8) throw BadFrame("The Mac sent a hello Mac-droid doesn't understand.")
        val version = read16(payload, 0)
        if (version < MIN_PEER_VERSION) throw BadFrame("Mac-droid on the Mac is too old for this app. Update Mac-droid on the Mac.")
        // extension fields live after the base layout; absent = defaults
        val extension = fields(payload, 8)
        // A host that sends no requirement is treated as requiring version 1.
        val required = extension[FIELD_REQUIRES]?.takeIf { it.size >= 2 }?.let { read16(it, 0) } ?: 1
        if (required > VERSION) throw BadFrame("Mac-droid on the Mac is newer than this app. Update Mac-droid on this device.")
        val preferredFps = payload[6].toInt() and 0xFF
        val codec = payload[7].toInt() and 0xFF
        // The preferred rate must be at least 1 fps and the codec one of the CODEC_ ids, 1 to 4.
        if (!(1..255).contains(preferredFps) || !(CODEC_H264..CODEC_HEVC_8BIT).contains(codec)) {
            throw BadFrame("The Mac offered a picture format this device can't show.")
        }
        // 0 when the host sends no stream rate field.
        val streamedRateCap = extension[FIELD_STREAM_RATE]?.takeIf { it.size >= 2 }?.let { read16(it, 0) } ?: 0
        val gamut = extension[FIELD_GAMUT]?.firstOrNull()?.toInt() ?: GAMUT_DISPLAY_P3
        return HostHello(
            read16(payload, 2),
            read16(payload, 4),
            preferredFps,
            codec,
            streamedRateCap,
            gamut
        )
    }

    @Throws(BadFrame::class)
    fun video(payload: ByteArray): VideoFrame {
        // Layout is an 8-byte pts, a keyframe byte that must be 0 or 1, then the encoded data from
        // byte 9.
        if (payload.size < 9) throw BadFrame("The Mac sent an empty frame.")
        val keyframe = payload[8].toInt() and 0xFF
        if (keyframe !in 0..1) throw BadFrame("The Mac sent a frame Mac-droid doesn't understand.")
        return VideoFrame(read64(payload, 0), keyframe == 1, payload.copyOfRange(9, payload.size))
    }

    @Throws(BadFrame::class)
    private fun checkPayload(type: Int, payload: ByteArray) {
        // Types not listed here, such as CODEC_CONFIG's siblings STILL_CHUNK or DEVICE_SYNC, pass
        // without any check.
        when (type) {
            HELLO_HOST -> hostHello(payload)
            VIDEO_OPTIONS -> {
                if (payload.isEmpty()) throw BadFrame("Bad video options.")
            }
            CODEC_CONFIG -> if (payload.size < 4) throw BadFrame("The Mac sent an incomplete decoder config.")
            VIDEO -> video(payload)
            STILL_RGB -> stillRgb(payload)
            AUDIO -> audioChunk(payload)
            RENDER_MODE -> {
                if (payload.size != 1 || (payload[0].toInt() and 0xFF) !in 0..1)
                    throw BadFrame("Bad render mode.")
            }
            PING, BYE, KEYFRAME -> if (payload.isNotEmpty()) throw BadFrame("The Mac sent a frame Mac-droid doesn't understand.")
            TOUCH -> if (payload.size != 5) throw BadFrame("Bad touch.")
            SCROLL -> if (payload.size != 4) throw BadFrame("Bad scroll.")
            FRAME_ACK -> if (payload.size != 12) throw BadFrame("Bad ack.")
        }
    }

    @Throws(BadFrame::class)
    fun audioChunk(payload: ByteArray): AudioChunk {
        // Header is sample rate (u32), channel count and sample format; the size check leaves at
        // least 2 PCM bytes.
        if (payload.size < 8) throw BadFrame("Bad audio frame.")
        val sampleRate = read32(payload, 0)
        val channels = payload[4].toInt() and 0xFF
        val sampleFormat = payload[5].toInt() and 0xFF
        val pcmLength = payload.size - 6
        // PCM must hold whole 16-bit frames, e.g. stereo needs a multiple of 4 bytes, so 100
        // passes and 102 fails.
        if (sampleRate !in 8_000..192_000 || channels !in 1..2 || sampleFormat != 1 || pcmLength % (channels * 2) != 0) {
            throw BadFrame("Bad audio header.")
        }
        return AudioChunk(sampleRate, channels, payload.copyOfRange(6, payload.size))
    }

    @Throws(BadFrame::class)
    fun stillRgb(payload: ByteArray): StillFrame {
        // Header is width, height (u16), format byte and declared pixel length (u32); pixel data
        // starts at byte 9.
        if (payload.size < 10) throw BadFrame("Bad still frame.")
        val width = read16(payload, 0)
        val height = read16(payload, 2)
        val format = payload[4].toInt() and 0xFF
        val length = read32(payload, 5)
        // Declared length must equal four bytes per pixel, e.g. a 2×2 image needs 16.
        if (format != 1 || width < 2 || height < 2 || length != width * height * 4) throw BadFrame("Bad still frame header.")
        return StillFrame(width, height, length, payload.copyOfRange(9, payload.size))
    }

    fun clampName(name: String): String {
        // take(64) counts UTF-16 units, so the loop then trims until the UTF-8 form fits 64 bytes,
        // e.g. 40 two-byte letters (80 bytes) drop to 32.
        var s = name.take(64)
        while (s.encodeToByteArray().size > 64 && s.isNotEmpty()) s = s.dropLast(1)
        // A blank or whitespace-only name falls back to "Tablet".
        return if (s.isBlank()) "Tablet" else s
    }

    /**
     * Little-endian; bits above 16 are dropped.
     */
    private fun write16(dst: ByteArray, offset: Int, value: Int) {
        dst[offset] = (value and 0xFF).toByte()
        dst[offset + 1] = (value shr 8 and 0xFF).toByte()
    }

    private fun write32(dst: ByteArray, offset: Int, value: Int) {
        dst[offset] = (value and 0xFF).toByte()
        dst[offset + 1] = (value shr 8 and 0xFF).toByte()
        dst[offset + 2] = (value shr 16 and 0xFF).toByte()
        dst[offset + 3] = (value shr 24 and 0xFF).toByte()
    }

    private fun write64(dst: ByteArray, offset: Int, value: Long) {
        for (i in 0 until 8) dst[offset + i] = (value ushr (8 * i) and 0xFF).toByte()
    }

    fun read16(data: ByteArray, offset: Int): Int =
        (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)

    fun read32(data: ByteArray, offset: Int): Int {
        var value = 0
        // Assembles little-endian bytes into a signed Int, so values of 2^31 and above read as
        // negative.
        for (i in 0 until 4) value = value or ((data[offset + i].toInt() and 0xFF) shl (8 * i))
        return value
    }

    fun read64(data: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0 until 8) value = value or ((data[offset + i].toLong() and 0xFF) shl (8 * i))
        return value
    }
}
