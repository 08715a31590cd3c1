/*
 * Runs one receive thread that connects to the host on the loopback port, sends the viewer hello
 * and then handles frames one at a time. A host hello sets the codec and size, a codec config
 * builds a MediaCodec decoder, video frames are queued into it and released to [surface], stills
 * become bitmaps and audio goes to AudioPlayer. Other threads write through the single writer
 * executor. Every write holds socketLock. stop() ends the thread by clearing running and [thread]
 * and shutting the socket's input. A closed connection is retried. A malformed frame stops the
 * engine with Failed.
 */
package com.pelmerex.tablet

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.view.Surface
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Connects to the Mac over the USB tunnel, decodes its picture and plays its sound, answers it,
 * and reports each change to [listener] from its receive thread.
 */
class StreamEngine(
    private val descriptor: () -> DeviceCaps,
    private val deviceName: () -> String,
    private val listener: Listener,
) {
    /**
     * Waiting until a connection's hello is sent, Starting after it, Playing after the first
     * decoded frame or still, and Failed once a malformed frame has stopped the engine.
     */
    enum class Phase { Waiting, Starting, Playing, Failed }

    interface Listener {
        fun onPhase(phase: Phase, detail: String)
        fun onCodec(codec: Int)
        fun onVideoSize(width: Int, height: Int)
        fun onStillFrame(bitmap: Bitmap?)
        fun onDeviceSync(brightness: Float?, volume: Float?, muted: Boolean)
        fun onStreamRate(fps: Int)
        fun onGamut(gamut: Int)
    }

    private val audio = AudioPlayer()
    /**
     * Set by start(). Cleared by stop() and by a malformed frame.
     */
    private val running = AtomicBoolean(false)
    /**
     * Guards activeSocket and every write, so frames from the writer and from the receive thread
     * never interleave on the stream.
     */
    private val socketLock = Any()
    private var activeSocket: Socket? = null
    // Frames from other threads are written here, in order, since the main thread may not.
    private val writer = Executors.newSingleThreadExecutor()
    @Volatile
    private var thread: Thread? = null
    @Volatile
    private var phase: Phase? = null

    // Owned by the receive thread.
    private var hello: HostHello? = null
    /**
     * Kept so a new surface can rebuild the decoder without the host resending the config. It is
     * cleared with hello when a connection ends.
     */
    private var config: ByteArray? = null
    private var decoder: MediaCodec? = null
    /**
     * The surface the current decoder was configured with. Output is drawn only while this is
     * still [surface].
     */
    private var decoderSurface: Surface? = null
    /** pts -> µs from receipt to queueing, and the queueing time. */
    private val queued = HashMap<Long, LongArray>()

    /**
     * Set by the surface setter and consumed by the receive loop just before it reads the next
     * frame.
     */
    @Volatile
    private var surfaceChanged = false

    /** Where the picture is drawn; the decoder is made again for a new one. Null decodes unseen. */
    @Volatile
    var surface: Surface? = null
        set(value) { field = value; surfaceChanged = true }

    fun start() {
        // Only the first call after a stop or a failure starts a receive thread.
        if (!running.compareAndSet(false, true)) return
        audio.startChannel()
        // Set before it runs: a thread that is no longer [thread] ends.
        val t = Thread(::receiveLoop, "span-video-rx")
        thread = t
        t.start()
    }

    fun stop() {
        running.set(false)
        // Clearing thread makes live() false for the old thread even if start() runs again before
        // that thread ends.
        val t = thread
        thread = null
        // Ends a pending read, off the calling thread: the receive thread then says bye and closes.
        val socket = synchronized(socketLock) { activeSocket }
        writer.execute {
            try {
                socket?.shutdownInput()
            } catch (_: IOException) {
            }
        }
        try {
            // Waits at most a second. A thread that is still busy after that ends on its own,
            // since live() is already false for it.
            t?.join(1_000)
        } catch (_: InterruptedException) {
        }
        audio.stop()
        // The ending thread reports no phase on its way out, so stop() reports Waiting itself.
        phase(Phase.Waiting, WAITING)
    }

    /** Sends a frame to the Mac, if connected. */
    fun send(frame: ByteArray) { writer.execute { write(frame) } }

    /** Tells the Mac of this screen's capabilities again, e.g. after a rotation. */
    fun sendDeviceUpdate() = send(FrameCodec.deviceUpdate(descriptor()))

    /**
     * True only for the thread that start() launched last, and only until stop(). A replaced
     * thread ends at its next check.
     */
    private fun live() = running.get() && thread === Thread.currentThread()

    /**
     * Each pass makes one connection. A failed connect sleeps 300 ms and tries again, and a
     * finished connection waits 250 ms before the next attempt. An interrupt during either sleep
     * ends the thread.
     */
    private fun receiveLoop() {
        while (live()) {
            phase(Phase.Waiting, WAITING)
            val socket = try {
                Socket().apply {
                    tcpNoDelay = true
                    // Reads give up after 1 s, so readFully can drain the decoder and check live()
                    // while the host is silent.
                    soTimeout = 1_000
                    connect(InetSocketAddress("127.0.0.1", FrameCodec.PORT), 1_000)
                }
            } catch (_: Exception) {
                try {
                    Thread.sleep(300)
                } catch (_: InterruptedException) {
                    return
                }
                continue
            }
            try {
                // Taken before stop() can shut the input, which then reads as the end.
                val input = socket.getInputStream()
                synchronized(socketLock) { activeSocket = socket }
                val caps = descriptor()
                val (w, h) = evenLandscape(caps.screenWidth, caps.screenHeight)
                // Written to this socket directly. From here on the writer's frames reach it too,
                // through activeSocket.
                write(FrameCodec.helloViewer(w, h, deviceName(), caps), socket)
                phase(Phase.Starting, STARTING)
                while (live()) {
                    // A new surface takes effect between frames. The decoder is rebuilt from the
                    // saved config, which also asks the host for a keyframe.
                    if (surfaceChanged) {
                        surfaceChanged = false
                        config?.let { configure(it) }
                    }
                    val frame = readFrame(input) ?: break
                    if (!handle(frame, micros())) break
                }
                // A bye goes back only when the engine stopped, not after the host's bye or a
                // closed stream.
                if (!live()) write(FrameCodec.bye(), socket)
            } catch (e: FrameCodec.BadFrame) {
                // The bye goes through activeSocket, which still names this socket until the
                // finally block. Clearing running stops reconnects, so the failure detail stays
                // shown.
                write(FrameCodec.bye())
                running.set(false)
                phase(Phase.Failed, e.message ?: "")
            } catch (_: IOException) {
            } finally {
                // Runs for every end of a connection, so the next connection needs a new hello and
                // config before video can decode.
                releaseDecoder()
                hello = null
                config = null
                synchronized(socketLock) { if (activeSocket === socket) activeSocket = null }
                try {
                    socket.close()
                } catch (_: IOException) {
                }
            }
            try {
                Thread.sleep(250)
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    /** The next whole frame, or null when the stream ends or the engine stops. */
    private fun readFrame(input: InputStream): FrameCodec.Incoming? {
        var data = ByteArray(6)
        if (!readFully(input, data, 0)) return null
        FrameCodec.pull(data, 0)?.let { return it }
        // The buffer grows to the whole frame once its header is known.
        data = data.copyOf(6 + FrameCodec.read32(data, 0))
        return if (readFully(input, data, 6)) FrameCodec.pull(data, 0) else null
    }

    /** Read timeouts release the decoded frames that are ready and read on. */
    private fun readFully(input: InputStream, dst: ByteArray, from: Int): Boolean {
        var offset = from
        while (offset < dst.size && live()) {
            try {
                val read = input.read(dst, offset, dst.size - offset)
                // -1 means the host closed the stream. A partly filled buffer then counts as no
                // frame.
                if (read < 0) return false
                offset += read
            } catch (_: SocketTimeoutException) {
                // The offset is unchanged, so reading resumes where it stopped.
                drain(0)
            }
        }
        return offset == dst.size
    }

    /** Acts on one frame; false ends the connection. */
    private fun handle(frame: FrameCodec.Incoming, rxMicros: Long): Boolean {
        val payload = frame.payload
        when (frame.type) {
            // Each hello value goes to the listener at once. The decoder is built only when a
            // codec config follows.
            FrameCodec.HELLO_HOST -> {
                val h = FrameCodec.hostHello(payload)
                hello = h
                listener.onCodec(h.codec)
                listener.onVideoSize(h.width, h.height)
                listener.onStreamRate(h.streamedRateCap)
                listener.onGamut(h.gamut)
            }
            FrameCodec.CODEC_CONFIG -> {
                config = payload
                configure(payload)
            }
            FrameCodec.VIDEO -> decode(FrameCodec.video(payload), rxMicros)
            FrameCodec.STILL_RGB -> {
                val still = FrameCodec.stillRgb(payload)
                val rgba = ByteArray(still.length)
                // A failed decompression ends the engine like any malformed frame.
                if (!Lz4.decompress(still.data, 0, still.data.size, rgba, still.length)) throw FrameCodec.BadFrame(GARBLED)
                // Reorders each pixel from RGBA bytes to an ARGB int. For example, bytes 0x10,
                // 0x20, 0x30, 0xFF become 0xFF102030.
                val argb = IntArray(still.width * still.height) { i ->
                    fun at(k: Int) = rgba[4 * i + k].toInt() and 0xFF
                    (at(3) shl 24) or (at(0) shl 16) or (at(1) shl 8) or at(2)
                }
                listener.onStillFrame(Bitmap.createBitmap(argb, still.width, still.height, Bitmap.Config.ARGB_8888))
                phase(Phase.Playing, "")
            }
            // Mode 0 removes the still so the video surface shows through. Other modes leave the
            // still as it is.
            FrameCodec.RENDER_MODE -> if (payload[0].toInt() == 0) listener.onStillFrame(null)
            FrameCodec.AUDIO -> FrameCodec.audioChunk(payload).let { audio.submit(it.sampleRate, it.channels, it.pcm) }
            // A payload shorter than 3 bytes is ignored.
            FrameCodec.DEVICE_SYNC -> if (payload.size >= 3) {
                // Percentages; 255 means the Mac did not send that value.
                fun percent(b: Byte) = (b.toInt() and 0xFF).takeIf { it != 255 }?.let { it / 100f }
                listener.onDeviceSync(percent(payload[0]), percent(payload[1]), payload[2].toInt() == 1)
            }
            FrameCodec.LINK_PROBE -> if (payload.size >= 4) {
                // Echoes the probe's first 4 bytes, its size and the receipt time in µs, truncated
                // to Int.
                write(FrameCodec.linkProbeAck(FrameCodec.read32(payload, 0), payload.size, rxMicros.toInt()))
            }
            FrameCodec.PING -> write(FrameCodec.ping())
            FrameCodec.BYE -> return false
        }
        return true
    }

    /** (Re)creates the decoder for the hello's codec and size from a codec config. */
    private fun configure(config: ByteArray) {
        // A config that arrives before any hello cannot be used and ends the engine as garbled.
        val h = hello ?: throw FrameCodec.BadFrame(GARBLED)
        releaseDecoder()
        // Any codec other than H.264 is opened as HEVC.
        val mime = if (h.codec == FrameCodec.CODEC_H264) "video/avc" else "video/hevc"
        val format = MediaFormat.createVideoFormat(mime, h.width, h.height)
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FrameCodec.MAX_VIDEO_INPUT)
        if (Build.VERSION.SDK_INT >= 30) format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        if (h.codec == FrameCodec.CODEC_H264) {
            // H.264 needs its config as start-code SPS and PPS buffers. csd-1 is set only when a
            // PPS was found.
            val (sps, pps) = FrameCodec.avccToAnnexB(config) ?: throw FrameCodec.BadFrame(GARBLED)
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps))
            if (pps.isNotEmpty()) format.setByteBuffer("csd-1", ByteBuffer.wrap(pps))
        } else {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(config))
        }
        // Read once, so decoderSurface records exactly the surface the decoder was configured
        // with.
        val target = surface
        var codec: MediaCodec? = null
        try {
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, target, null, 0)
            codec.start()
        } catch (e: Exception) {
            codec?.release()
            // Both outcomes are reported to the host, with 0 for failure and 1 for success.
            write(FrameCodec.decoderStatus(h.codec, 0))
            throw FrameCodec.BadFrame(DECODE)
        }
        decoder = codec
        decoderSurface = target
        write(FrameCodec.decoderStatus(h.codec, 1))
        // A new decoder cannot start from a delta frame, so the host is asked for a keyframe.
        write(FrameCodec.keyframeRequest())
    }

    private fun decode(frame: VideoFrame, rxMicros: Long) {
        // Frames before a codec config have nothing to decode them.
        val codec = decoder ?: return
        try {
            // Each wait lasts 10 ms. While no input buffer is free, ready output is released so
            // the decoder can take more, until one frees up or the engine stops.
            var index = codec.dequeueInputBuffer(10_000)
            while (index < 0 && live()) {
                drain(0)
                index = codec.dequeueInputBuffer(10_000)
            }
            if (index < 0) return
            val buffer = codec.getInputBuffer(index)!!
            // Any frame over either limit ends the engine.
            if (frame.data.size > FrameCodec.MAX_VIDEO_INPUT || frame.data.size > buffer.capacity()) {
                throw FrameCodec.BadFrame(TOO_LARGE)
            }
            buffer.clear()
            buffer.put(frame.data)
            val now = micros()
            // Records the µs from receipt to queueing and the queueing time, looked up by pts when
            // drain() releases the frame.
            queued[frame.ptsMicros] = longArrayOf(now - rxMicros, now)
            codec.queueInputBuffer(index, 0, frame.data.size, frame.ptsMicros, if (frame.keyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            drain(10_000)
        } catch (_: IllegalStateException) {
            throw FrameCodec.BadFrame(DECODE)
        }
    }

    /** Releases every decoded frame that is ready, acknowledging each; waits up to [waitUs] for the first. */
    private fun drain(waitUs: Long) {
        val codec = decoder ?: return
        val info = MediaCodec.BufferInfo()
        var wait = waitUs
        while (true) {
            val index = codec.dequeueOutputBuffer(info, wait)
            // Nothing more is ready, which ends the drain.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return
            // Format and buffer changes carry no frame.
            if (index < 0) continue
            // Only the first frame is waited for. Later ones are taken only if they are already
            // ready.
            wait = 0
            // A surface that went away since configuring gets no more frames.
            codec.releaseOutputBuffer(index, decoderSurface != null && decoderSurface === surface)
            // A frame with no record, such as one queued before queued was cleared, reports about
            // zero for both times.
            val times = queued.remove(info.presentationTimeUs) ?: longArrayOf(0, micros())
            // The ack carries the pts, the receipt-to-queue µs and the queue-to-release µs.
            write(FrameCodec.frameAck(info.presentationTimeUs, times[0].toInt(), (micros() - times[1]).toInt()))
            phase(Phase.Playing, "")
        }
    }

    private fun releaseDecoder() {
        try {
            decoder?.release()
        } catch (_: Exception) {
        }
        decoder = null
        // Recorded times belong to the old decoder and would never be matched.
        queued.clear()
    }

    /**
     * With no socket given it writes to activeSocket and drops the frame when there is none. Write
     * errors are ignored; the reader sees a broken connection.
     */
    private fun write(frame: ByteArray, socket: Socket? = null) {
        synchronized(socketLock) {
            try {
                (socket ?: activeSocket)?.getOutputStream()?.write(frame)
            } catch (_: IOException) {
            }
        }
    }

    /** Reports a phase when it changes. */
    private fun phase(next: Phase, detail: String) {
        if (phase == next) return
        phase = next
        listener.onPhase(next, detail)
    }

    /**
     * The time since boot, so the µs intervals here are never thrown off by wall-clock changes.
     */
    private fun micros() = SystemClock.elapsedRealtimeNanos() / 1000

    private companion object {
        const val WAITING = "Waiting for your Mac. Plug in the cable, then click Extend display in Mac-droid on the Mac."
        const val STARTING = "The Mac is creating the Mac-droid display."
        const val GARBLED = "The Mac and this device stopped understanding each other. Connect again from the Mac. If it keeps happening, update Mac-droid on the Mac."
        const val DECODE = "This device couldn't decode the picture."
        const val TOO_LARGE = "A frame was larger than the decoder accepts."
    }
}
